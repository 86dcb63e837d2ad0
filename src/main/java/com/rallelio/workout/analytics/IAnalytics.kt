/*
 * The analytics contract: initialise with the Application, log an AnalyticsEvent, and log each of
 * three purchase kinds with a value and a currency code.
 */
package com.rallelio.workout.analytics

import android.app.Application

interface IAnalytics {
    fun init(application: Application)
    fun trackEvent(event: AnalyticsEvent)
    fun trackMonthlyTrialSubs(value: Float, currency: String)
    fun trackAnnualTrialSubs(value: Float, currency: String)
    fun trackLifetimePurchase(value: Float, currency: String)
}

enum class AnalyticsEvent {
    START_WORKOUT,
    CONTINUE_PURCHASE_SCREEN,
    NEXT_ONBOARDING_STEP_1,
    NEXT_ONBOARDING_STEP_2,
    NEXT_ONBOARDING_STEP_3
}
