/*
 * Declares the three product ids and splits them by purchase type: two subscriptions and one
 * in-app product.
 */
package com.rallelio.workout.ui.billing.core

object BillingConstants {
    const val SKU_MONTHLY = "monthly_no_trial"
    const val SKU_YEARLY = "annual_no_trial"
    const val SKU_LIFETIME = "lifetime_no_trial"

    private val SKU_LIST = arrayOf(SKU_MONTHLY, SKU_YEARLY, SKU_LIFETIME)

    /**
     * Each read builds a new list.
     */
    val subsSkuList: List<String>
        get() = listOf(SKU_MONTHLY,  SKU_YEARLY)

    val inAppSkuList: List<String>
        get() = listOf(SKU_LIFETIME)
}
