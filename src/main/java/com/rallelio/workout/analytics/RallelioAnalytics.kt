/*
 * Implements IAnalytics on the Facebook AppEventsLogger. Plain events are logged under their enum
 * name, and the three purchase calls share one path. That path tags the purchase with a product
 * label and converts the value and the currency.
 */
package com.rallelio.workout.analytics

import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import java.math.BigDecimal
import java.util.Currency

/**
 * Sends the events to Facebook's app events, which App.onCreate activates.
 */
class RallelioAnalytics(private val context: Context) : IAnalytics {

    private val logger by lazy { AppEventsLogger.newLogger(context) }

    /**
     * App.onCreate has activated app events already; the logger is made on first use.
     */
    override fun init(application: Application) = Unit

    override fun trackEvent(event: AnalyticsEvent) {
        // The enum constant's name is the event name, so renaming a constant changes what the
        // logger records.
        logger.logEvent(event.name)
    }

    override fun trackMonthlyTrialSubs(value: Float, currency: String) =
        trackPurchase("monthly", value, currency)

    override fun trackAnnualTrialSubs(value: Float, currency: String) =
        trackPurchase("annual", value, currency)

    override fun trackLifetimePurchase(value: Float, currency: String) =
        trackPurchase("lifetime", value, currency)

    private fun trackPurchase(product: String, value: Float, currency: String) {
        // The product label, "monthly", "annual" or "lifetime", travels as the content id
        // parameter.
        val params = Bundle().apply { putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, product) }
        // Currency.getInstance throws IllegalArgumentException for a code that isn't ISO 4217,
        // such as "usd" in lower case. The Float is widened to Double before BigDecimal, so 9.99f
        // gives a BigDecimal slightly below 9.99.
        logger.logPurchase(BigDecimal(value.toDouble()), Currency.getInstance(currency), params)
    }
}
