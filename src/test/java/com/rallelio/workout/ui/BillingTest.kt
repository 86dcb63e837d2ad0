/*
 * Opens BillingActivity for a signed-in user without a subscription and waits for the texts the
 * billing flow shows. These cover the prices of three products, billing being unavailable, a
 * refused purchase, no connection, and an email intent from the error fragment. Owned purchases
 * are set through static helpers on BillingClient and cleared after every test.
 */
package com.rallelio.workout.ui

import android.content.Intent
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.rallelio.workout.AppTestBase
import com.rallelio.workout.R
import com.rallelio.workout.ui.billing.BillingActivity
import com.rallelio.workout.ui.billing.BillingErrorFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingTest : AppTestBase() {

    /**
     * Owned purchases are static state, so they are cleared after each test to keep one test from
     * affecting the next.
     */
    @After
    fun noPurchases() = BillingClient.clearOwnedPurchases()

    private fun paywall(): BillingActivity {
        // Signing in without a subscription is what brings up the paywall.
        signIn(subscribed = false)
        return start<BillingActivity>().get()
    }

    /**
     * Polls until this exact string is among the texts shown on the screen.
     */
    private fun waitForText(screen: BillingActivity, text: String) = waitUntil { text in shownTexts(screen) }

    @Test
    fun paywallShowsTheProductsWithTheirPrices() {
        val screen = paywall()
        waitForText(screen, app.getString(R.string.price_monthly, "$4.99"))
        assertTrue(app.getString(R.string.price_per_year, "$39.99") in shownTexts(screen))
        assertTrue(app.getString(R.string.price_one_time_payment, "$99.99") in shownTexts(screen))
        // The progress bar is gone once the prices are shown.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun purchaseFlowWithoutPurchaseSaysSo() {
        val screen = paywall()
        // The button can appear later, so its lookup is retried before the click.
        waitUntil { screen.findViewById<View>(R.id.continueButton) != null }
        screen.findViewById<View>(R.id.continueButton).performClick()
        // Continuing with no purchase made ends on the billing-unavailable message.
        waitForText(screen, app.getString(R.string.error_billing_unavailable))
    }

    @Test
    fun ownedPurchaseIsSentForVerificationAndRefused() {
        // The purchase is owned before the screen opens. The server refuses to verify it, so the
        // screen shows the cannot-be-verified text.
        BillingClient.addOwnedPurchase(Purchase("annual_no_trial", "purchase-token", Purchase.PurchaseState.PURCHASED))
        val screen = paywall()
        waitForText(screen, app.getString(R.string.purchase_cannot_be_verified))
    }

    @Test
    fun offlinePaywallSaysSo() {
        goOffline()
        val screen = paywall()
        waitForText(screen, app.getString(R.string.no_internet_connection))
    }

    @Test
    fun contactSupportStartsAnEmail() {
        val screen = paywall()
        // The error fragment is added directly with commitNow, so its contact button exists at
        // once.
        screen.supportFragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, BillingErrorFragment.newInstance("title", "text"), "BillingErrorFragment")
            .commitNow()
        screen.findViewById<View>(R.id.contactUs).performClick()
        val mail = nextStarted(screen)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The first recipient of the ACTION_SENDTO intent is checked against the support address.
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
    }
}
