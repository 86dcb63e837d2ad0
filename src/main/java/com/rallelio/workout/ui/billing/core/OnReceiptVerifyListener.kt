/*
 * Callbacks for the three outcomes of checking a purchase receipt.
 */
package com.rallelio.workout.ui.billing.core

interface OnReceiptVerifyListener {
    fun onVerificationCannotBeConfirmed()
    fun onVerifiedSuccessful()
    fun onVerificationError()
}
