package com.rallelio.workout.ui.billing.core

/**
 * Contract for keeping ownership flags for the monthly, yearly and lifetime products, plus an
 * optional BillingManager. Each one is a getter and setter pair, and the state lives in the
 * implementer.
 */
interface BillingProvider {
    fun isYearlySubscribed(): Boolean
    fun setYearlySubscribed(isYearlySubscribed: Boolean)
    fun isLifetime(): Boolean
    fun setLifetime(isLifetime: Boolean)
    fun getBillingManager(): BillingManager?
    fun setBillingManager(billingManager: BillingManager?)
    fun isMonthlySubscribed(): Boolean
    fun setMonthlySubscribed(isMonthlySubscribed: Boolean)
}
