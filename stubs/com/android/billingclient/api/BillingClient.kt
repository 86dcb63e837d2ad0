// Stand-in for Google Play Billing 3.x (com.android.billingclient:billing), whose store service
// this machine does not have and whose 3.x line is not served. It holds only the members the app
// calls. It answers unpaid: it connects, lists the products in products.json beside this file,
// owns nothing, and a purchase flow ends without a purchase. Only a test's own call to
// addOwnedPurchase gives it a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray

class BillingResult(val responseCode: Int) {
    override fun toString() = "BillingResult(responseCode=$responseCode)"
}

class SkuDetails(
    val sku: String,
    val type: String,
    val title: String,
    val description: String,
    val price: String,
    val priceCurrencyCode: String,
    val originalPriceAmountMicros: Long
)

class Purchase(val sku: String, val purchaseToken: String, val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class SkuDetailsParams(val type: String, val skus: List<String>) {
    class Builder {
        private var type = BillingClient.SkuType.SUBS
        private var skus = listOf<String>()
        fun setType(type: String) = apply { this.type = type }
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

/**
 * The listener is kept but never called, because no flow here makes or updates a purchase. In Play
 * Billing it receives the result of each purchase flow.
 */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object SkuType {
        const val SUBS = "subs"
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Does nothing, and build() checks neither this nor the listener; the missing listener
         * fails only at listener!! with a NullPointerException. Play Billing 3.x throws
         * IllegalArgumentException from build() in both cases.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    // Every answer comes later on the main thread, as the store service's do.
    private val handler = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        handler.post {
            isReady = true
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Answers OK even before startConnection or after endConnection, as do querySkuDetailsAsync
     * and consumeAsync. Play Billing answers SERVICE_DISCONNECTED while the client is not ready.
     */
    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(
        BillingResult(BillingResponseCode.OK),
        ownedPurchases.filter { owned -> products.any { it.sku == owned.sku && it.type == skuType } }
    )

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val found = products.filter { it.type == params.type && it.sku in params.skus }
        handler.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found) }
    }

    /**
     * No one can pay here, so the flow ends at once without a purchase.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) =
        BillingResult(BillingResponseCode.BILLING_UNAVAILABLE)

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        ownedPurchases.removeAll { it.purchaseToken == params.purchaseToken }
        handler.post { listener.onConsumeResponse(BillingResult(BillingResponseCode.OK), params.purchaseToken) }
    }

    companion object {
        private val ownedPurchases = mutableListOf<Purchase>()

        private val products: List<SkuDetails> by lazy {
            val json = BillingClient::class.java.getResourceAsStream("products.json")!!.bufferedReader().readText()
            val array = JSONArray(json)
            (0 until array.length()).map { array.getJSONObject(it) }.map {
                SkuDetails(
                    it.getString("sku"), it.getString("type"), it.getString("title"),
                    it.getString("description"), it.getString("price"),
                    it.getString("priceCurrencyCode"), it.getLong("priceAmountMicros")
                )
            }
        }

        fun newBuilder(context: Context) = Builder(context)

        /**
         * For tests only: the store then reports this purchase as owned.
         */
        fun addOwnedPurchase(purchase: Purchase) {
            ownedPurchases.add(purchase)
        }

        fun clearOwnedPurchases() = ownedPurchases.clear()
    }
}
