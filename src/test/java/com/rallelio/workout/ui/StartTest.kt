/*
 * Checks where the splash screen sends each kind of user and what it shows when offline.
 * routeFromSplash starts a fresh splash screen and moves the clock two seconds ahead. It then
 * waits for the next started activity and returns its class name. The routing test runs its cases
 * in sequence in one test, and each case changes the stored sign-in state before the next route is
 * read.
 */
package com.rallelio.workout.ui

import com.rallelio.workout.AppTestBase
import com.rallelio.workout.R
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.ui.billing.BillingActivity
import com.rallelio.workout.ui.main.MainActivity
import com.rallelio.workout.ui.onboarding.OnBoardingActivity
import com.rallelio.workout.ui.splash.SplashActivity
import com.rallelio.workout.ui.welcome.WelcomeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTestBase() {

    private fun routeFromSplash(): String? {
        val splash = start<SplashActivity>().get()
        // Two seconds of simulated time pass before the next screen is looked for.
        passTime(Duration.ofSeconds(2))
        var next: String? = null
        waitUntil { nextStarted(splash)?.component?.className?.also { next = it } != null }
        return next
    }

    @Test
    fun startRoutesEachUserToTheirScreen() {
        assertEquals(WelcomeActivity::class.java.name, routeFromSplash())

        koin<IPrefs>().uid = "unknown-token"
        assertEquals(WelcomeActivity::class.java.name, routeFromSplash())
        // A token the server doesn't know is cleared to empty, and the user is sent back to
        // welcome.
        assertEquals("", koin<IPrefs>().uid)

        // An unfinished onboarding leads to onboarding even for a subscribed user.
        signIn(subscribed = true, onboardingFinished = false)
        assertEquals(OnBoardingActivity::class.java.name, routeFromSplash())

        signIn(subscribed = false)
        // An onboarded user without a subscription is sent to billing, and only a subscribed one
        // reaches the main screen.
        assertEquals(BillingActivity::class.java.name, routeFromSplash())

        signIn(subscribed = true)
        assertEquals(MainActivity::class.java.name, routeFromSplash())
    }

    @Test
    fun offlineStartSaysSo() {
        goOffline()
        start<SplashActivity>()
        waitUntil { lastToast() != null }
        assertEquals(app.getString(R.string.no_internet_connection), lastToast())
    }
}
