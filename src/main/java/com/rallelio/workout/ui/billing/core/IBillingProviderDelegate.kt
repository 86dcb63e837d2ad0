/*
 * Lets a holder expose or swap its GPlayBillingDelegate, which may be null.
 */
package com.rallelio.workout.ui.billing.core

interface IBillingProviderDelegate {
    fun getGPlayBillingDelegate(): GPlayBillingDelegate?

    fun setGPlayBillingDelegate(gPlayBillingDelegate: GPlayBillingDelegate?)
}
