/*
 * Tracks which of three products the user owns and loads product details for the screen that owns
 * an OnBillingHandler. startBillingIfNeeded creates a BillingManager with this delegate as its
 * update listener. On later calls it asks that manager to query purchases again. Each
 * onPurchasesUpdated rebuilds the three ownership flags. If nothing is owned, it runs the
 * subscription-then-in-app detail query chain once. If something is owned, it sends the first
 * purchase to verification. skuDetailsList and skuLoaded are shared by that chain, loadSkuDetails
 * and initiatePurchaseFlow. onDestroy nulls activity, which turns startBillingIfNeeded into a
 * no-op and stops error texts from resolving.
 */
package com.rallelio.workout.ui.billing.core

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.rallelio.workout.R
import com.rallelio.workout.utils.L

class GPlayBillingDelegate(var activity: Activity?, var billingHandler: OnBillingHandler?) : BillingProvider, BillingManager.BillingUpdatesListener {
    /**
     * Holds the last SkuDetails handed to the purchase flow; nothing in this class clears it.
     */
    var initiatedPurchase: SkuDetails? = null
    private val TAG = "GPlayBillingDelegate"
    private var billingManagerRef: BillingManager? = null
    /**
     * Subscription results are appended first, then in-app results. Only loadSkuDetails clears the
     * list, so the onPurchasesUpdated path appends to whatever is already there.
     */
    var skuDetailsList: MutableList<SkuDetails> = mutableListOf<SkuDetails>()

    /**
     * Set once a detail query chain reports, even after an error. After that, detail loading is
     * skipped, and startBillingIfNeeded stops re-querying purchases while a handler is attached.
     */
    private var skuLoaded = false

    private val skuDetailsSubsResponseListener = SkuDetailsResponseListener { result, list ->

        when {
            // An error does not stop the chain: the in-app step below still runs, so the handler
            // can get an error callback and then a loaded or empty callback.
            result.responseCode != BillingClient.BillingResponseCode.OK -> {
                L.w(TAG, "Unsuccessful query for type: " + BillingClient.SkuType.SUBS + ". Error code: " + result)
                billingHandler?.onSkuDetailsLoadingError(result.responseCode)

            }

            else -> {
                if (list != null && list.isNotEmpty()) {
                    skuDetailsList.addAll(list)
                }
            }
        }
        // in-app products are queried after subscriptions; the result is reported once both are loaded
        val skuList = billingHandler?.getInappSkuList()
        if (skuList.isNullOrEmpty()) {
            when {
                skuDetailsList.isEmpty() -> {
                    billingHandler?.onSkuDetailsEmpty()
                }
                else -> {
                    billingHandler?.onSkuDetailsLoaded(skuDetailsList.map { SkuData(it) } as ArrayList<SkuData>)
                }
            }
            skuLoaded = true
        } else {
            getBillingManager()?.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, skuDetailsInAppsResponseListener)
        }
    }

    /**
     * Final step of the chain: it always reports, and it always marks loading done. Example:
     * subscriptions fail but two in-app items arrive, so the handler gets onSkuDetailsLoadingError
     * and then onSkuDetailsLoaded with two entries.
     */
    private val skuDetailsInAppsResponseListener = SkuDetailsResponseListener { result, list ->
        when {
            result.responseCode != BillingClient.BillingResponseCode.OK -> {
                L.w(TAG, "Unsuccessful query for type: " + BillingClient.SkuType.INAPP + ". Error code: " + result)
                billingHandler?.onSkuDetailsLoadingError(result.responseCode)
            }

            else -> {
                if (list != null && list.isNotEmpty()) {
                    skuDetailsList.addAll(list)
                }
            }
        }

        when {
            skuDetailsList.isEmpty() -> {
                billingHandler?.onSkuDetailsEmpty()
            }

            else -> {
                billingHandler?.onSkuDetailsLoaded(skuDetailsList.map { SkuData(it) } as ArrayList<SkuData>)
            }
        }
        skuLoaded = true
    }

    /**
     * These flags are recomputed from scratch on every onPurchasesUpdated, so they only reflect
     * the latest purchase list.
     */
    private var monthlySubscribed: Boolean = false
    private var yearlySubscribed: Boolean = false
    private var lifetime: Boolean = false

    override fun isMonthlySubscribed(): Boolean {
        return monthlySubscribed
    }

    override fun setMonthlySubscribed(isMonthlySubscribed: Boolean) {
        this.monthlySubscribed = isMonthlySubscribed
    }

    override fun isYearlySubscribed(): Boolean {
        return yearlySubscribed
    }

    override fun setYearlySubscribed(isYearlySubscribed: Boolean) {
        this.yearlySubscribed = isYearlySubscribed
    }

    override fun isLifetime(): Boolean {
        return lifetime
    }

    override fun setLifetime(isLifetime: Boolean) {
        this.lifetime = isLifetime
    }

    override fun getBillingManager(): BillingManager? {
        return billingManagerRef
    }

    override fun setBillingManager(billingManager: BillingManager?) {
        this.billingManagerRef = billingManager
    }

    /**
     * This class does no work when setup completes.
     */
    override fun onBillingClientSetupFinished() {
    }

    /**
     * The first call only creates the manager. Later calls, such as from onResume, re-query
     * purchases only while details have not finished loading or no handler is attached.
     */
    fun startBillingIfNeeded() {

        if (activity != null) {
            if (getBillingManager() == null) {

                setBillingManager(BillingManager(activity!!, this))
            } else {
                if (!skuLoaded || billingHandler == null) {
                    // When the client has not reported OK, it only logs here and waits for the
                    // next call.
                    if (getBillingManager()?.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {

                        getBillingManager()?.queryPurchases()

                    } else {
                        L.e(TAG, "startBillingIfNeeded error, billingManager?.billingClientResponseCode = " + getBillingManager()?.getBillingClientResponseCode())
                    }
                }
            }
        }
    }

    fun onResume() {

        startBillingIfNeeded()

    }

    fun onDestroy() {

        getBillingManager()?.destroy()
        activity = null
    }

    /**
     * Flags are cleared before the loop, so a product no longer listed loses its flag.
     */
    override fun onPurchasesUpdated(purchases: MutableList<Purchase>?) {
        setMonthlySubscribed(false)
        setYearlySubscribed(false)
        setLifetime(false)
        if (!purchases.isNullOrEmpty()) {
            for (purchase in purchases) {
                // Purchases in any other state, such as pending, grant nothing.
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    continue
                }
                // Unknown SKUs are ignored, and more than one flag can end up true.
                when (purchase.sku) {
                    "annual_no_trial" -> setYearlySubscribed(true)
                    "monthly_no_trial" -> setMonthlySubscribed(true)
                    "lifetime_no_trial" -> setLifetime(true)
                }
            }

        }

        if (!isLifetime() && !isMonthlySubscribed() && !isYearlySubscribed()) {
            // nothing owned yet: load the product details once before reporting
            if (!skuLoaded) {
                val skuList = billingHandler?.getSubscriptionsSkuList()
                if (skuList.isNullOrEmpty()) {
                    billingHandler?.onPurchasesUpdated()
                } else {
                    getBillingManager()?.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, skuDetailsSubsResponseListener)
                }
            } else {
                billingHandler?.onPurchasesUpdated()
            }
        } else {

            // Only purchases[0] is verified, whatever its SKU or state. The handler is notified at
            // once, without waiting for the verification result.
            if (!purchases.isNullOrEmpty()) {

                val purchase = purchases[0]
                verifyPurchase(purchase)
            }
            billingHandler?.onPurchasesUpdated()
        }
    }

    override fun onConsumeFinished(token: String, result: Int) {
    }

    /**
     * A cancel or already-owned code is silent only when isNetwork is true. Example:
     * isNetwork=false with USER_CANCELED still shows the default error text.
     */
    override fun onBillingError(isNetwork: Boolean, result: Int) {

        when {
            isNetwork && (result == BillingClient.BillingResponseCode.USER_CANCELED || result == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) -> {
            }
            else -> {
                displayAnErrorIfNeeded(result)
            }
        }

    }

    /**
     * BILLING_UNAVAILABLE gets its own message and every other code gets the default one. Nothing
     * is shown once activity is null.
     */
    private fun displayAnErrorIfNeeded(billingResponseCode: Int) {

        val stringId: Int = when {
            billingResponseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> R.string.error_billing_unavailable
            else -> {
                R.string.error_billing_default
            }
        }
        activity?.getString(stringId)?.let { billingHandler?.showError(it) }
    }

    /**
     * Loads details apart from the purchase flow. It does nothing once loading is done, or when
     * there are no subscription SKUs, so in-app-only lists are never loaded from here.
     */
    fun loadSkuDetails() {
        val skuList = billingHandler?.getSubscriptionsSkuList()
        if (!skuLoaded && !skuList.isNullOrEmpty()) {
            skuDetailsList.clear()
            getBillingManager()?.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, skuDetailsSubsResponseListener)
        }
    }

    /**
     * Both sku and type must match. Example: "monthly_no_trial" asked for as INAPP will not match
     * a SUBS entry. The fallback texts are used only when activity is null.
     */
    fun initiatePurchaseFlow(skuId: String, billingType: String) {
        if (!skuDetailsList.isNullOrEmpty()) {
            val skuDetails = skuDetailsList.find {
                it.sku == skuId && it.type == billingType
            }
            if (skuDetails == null) {
                billingHandler?.showError(activity?.getString(R.string.product_not_found_error)
                        ?: "Error 404-2!")
                return
            }
            initiatedPurchase = skuDetails
            getBillingManager()?.initiatePurchaseFlow(skuDetails)
        } else {
            billingHandler?.showError(activity?.getString(R.string.no_products_error)
                    ?: "Error 404-1!")
        }
    }

    /**
     * Verification is done by the handler. The listener routes each outcome back to the handler,
     * and the captured purchase is used for the cannot-be-confirmed callback and the error log.
     */
    fun verifyPurchase(purchase: Purchase) {
        billingHandler?.verifyPurchase(purchase, object : OnReceiptVerifyListener {
            override fun onVerificationCannotBeConfirmed() {
                billingHandler?.onVerificationCannotBeConfirmed(purchase)
            }

            override fun onVerifiedSuccessful() {
                billingHandler?.onPurchaseVerified()
            }

            override fun onVerificationError() {
                L.e(TAG, "purchase VerificationError, purchase=" + purchase.toString())
                billingHandler?.onPurchaseVerificationError()
            }
        })
    }

    /**
     * The consume result comes back through onConsumeFinished, which does nothing here.
     */
    fun consume(token: String) {
        getBillingManager()?.consumeAsync(token)
    }


    /**
     * getSubscriptionsSkuList starts the detail chain, and getInappSkuList decides whether a
     * second, in-app query follows it.
     */
    interface OnBillingHandler {
        fun verifyPurchase(purchase: Purchase, listener: OnReceiptVerifyListener)
        fun onSkuDetailsEmpty()
        fun getSubscriptionsSkuList(): List<String>?
        fun getInappSkuList(): List<String>?
        fun onSkuDetailsLoaded(skulist: ArrayList<SkuData>)
        fun onSkuDetailsLoadingError(responseCode: Int)
        fun onPurchasesUpdated()
        fun onPurchaseVerified()
        fun onPurchaseVerificationError()
        val monthlySubsId: String
        val annualSubsId: String
        fun onVerificationCannotBeConfirmed(purchase: Purchase)
        fun showError(errText: String)
    }
}
