package com.rallelio.workout.ui.billing.core

/**
 * One flag per product in BillingConstants, all writable by implementers.
 */
interface BillingProvider {
    var isYearlySubscribed: Boolean
    var isLifetime: Boolean
    var billingManager: BillingManager
    var isMonthlySubscribed: Boolean
}
