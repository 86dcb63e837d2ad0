/*
 * Body for Google receipt verification, where even isSubscription is sent as a string.
 */
package com.rallelio.workout.network.request

import com.google.gson.annotations.Expose

class VerifyPaymentRequest(
    @Expose val receiptId: String,
    @Expose val productId: String,
    @Expose val isSubscription: String
)
