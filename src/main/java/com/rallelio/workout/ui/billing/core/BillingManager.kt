/*
 * Wraps one BillingClient, with itself as the purchases listener, and turns each client callback
 * into a call on BillingUpdatesListener. The connection state lives in billingClientResponseCode,
 * which the set-up and disconnect callbacks overwrite. Purchases reach the listener by two paths,
 * the query after set-up and the client's own update callback, and both end in onPurchasesUpdated.
 * destroy ends the connection only when the client is ready.
 */
package com.rallelio.workout.ui.billing.core

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * Drives the Play BillingClient and reports to its listener. It connects when created and, once
 * set up, queries the owned purchases. Errors of a store request (a purchase flow) come with
 * isNetwork true, errors of the set-up or of launching a flow with false.
 */
class BillingManager(private val activity: Activity, private val listener: BillingUpdatesListener) :
    PurchasesUpdatedListener {

    /**
     * The calls arrive on whatever thread the BillingClient uses for its callbacks.
     */
    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onConsumeFinished(token: String, result: Int)
        fun onPurchasesUpdated(purchases: MutableList<Purchase>?)
        fun onBillingError(isNetwork: Boolean, result: Int)
    }

    /**
     * The Play Billing library refuses to build a client without enablePendingPurchases.
     * setListener(this) sends the results of purchase flows to onPurchasesUpdated below.
     */
    private val billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()

    /**
     * Stays SERVICE_DISCONNECTED until set-up answers, so getBillingClientResponseCode reports no
     * connection before then.
     */
    private var billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                billingClientResponseCode = billingResult.responseCode
                // Purchases are queried only after a successful set-up, since the client can't
                // answer before it is connected.
                if (billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    listener.onBillingClientSetupFinished()
                    queryPurchases()
                } else {
                    // A failed set-up reports its code with isNetwork false and queries nothing.
                    listener.onBillingError(false, billingClientResponseCode)
                }
            }

            // Only the stored code changes here; the listener is not told of the disconnect.
            override fun onBillingServiceDisconnected() {
                billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
            }
        })
    }

    fun getBillingClientResponseCode() = billingClientResponseCode

    /**
     * Reports the owned subscriptions and one-time products together.
     */
    fun queryPurchases() {
        val purchases = mutableListOf<Purchase>()
        // Both product types go into one list. A type whose purchasesList is null adds nothing, so
        // the listener always gets a non-null list, which is empty when nothing is owned.
        listOf(BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP).forEach { type ->
            billingClient.queryPurchases(type).purchasesList?.let { purchases.addAll(it) }
        }
        listener.onPurchasesUpdated(purchases)
    }

    /**
     * The answer goes straight to the caller's listener, not to BillingUpdatesListener. itemType
     * is a BillingClient.SkuType such as SUBS.
     */
    fun querySkuDetailsAsync(itemType: String, skuList: List<String>, listener: SkuDetailsResponseListener) {
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build()
        billingClient.querySkuDetailsAsync(params, listener)
    }

    fun initiatePurchaseFlow(skuDetails: SkuDetails) {
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        val result = billingClient.launchBillingFlow(activity, params)
        // Only a failure to launch the flow is reported here; the outcome of the flow itself
        // arrives later in onPurchasesUpdated.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            listener.onBillingError(false, result.responseCode)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            listener.onPurchasesUpdated(purchases)
        } else {
            listener.onBillingError(true, billingResult.responseCode)
        }
    }

    fun consumeAsync(token: String) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()
        // The listener gets the token the client returns together with the response code, whether
        // or not the consumption succeeded.
        billingClient.consumeAsync(params) { result, purchaseToken ->
            listener.onConsumeFinished(purchaseToken, result.responseCode)
        }
    }

    fun destroy() {
        // endConnection is skipped when the client never became ready.
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }
}
