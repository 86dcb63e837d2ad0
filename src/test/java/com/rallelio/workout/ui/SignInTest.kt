/*
 * Covers the welcome pager, Google and Facebook sign-in, and the terms link on the auth screen.
 * The sign-in tests let the screen start the provider's activity for a result and capture that
 * request with Robolectric's shadow. They then feed back a hand-built result through
 * receiveResult, so no real provider is ever contacted. nextScreen waits for the screen the app
 * routes to afterwards, and the tests check the prefs flags and the uid the sign-in stored.
 * checkActivities(true) makes Robolectric refuse to start an activity that doesn't resolve, so the
 * provider screens must be declared.
 */
package com.rallelio.workout.ui

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.rallelio.workout.AppTestBase
import com.rallelio.workout.R
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.ui.auth.AuthActivity
import com.rallelio.workout.ui.main.MainActivity
import com.rallelio.workout.ui.onboarding.OnBoardingActivity
import com.rallelio.workout.ui.web.WebViewActivity
import com.rallelio.workout.ui.welcome.WelcomeActivity
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTestBase() {

    private fun <T : Activity> nextScreen(activity: T): String? {
        var next: String? = null
        // The also block captures the class name inside the condition itself, because waitUntil
        // returns only a pass or fail, not the value it saw.
        waitUntil { nextStarted(activity)?.component?.className?.also { next = it } != null }
        return next
    }

    @Test
    fun skipLeadsToSignInPage() {
        val welcome = start<WelcomeActivity>().get()
        val pager = welcome.findViewById<ViewPager2>(R.id.welcomeViewPager)
        val skip = welcome.findViewById<TextView>(R.id.skipText)
        // On page 2, the page just before sign-in, the skip text is expected to read as next2
        // instead of skip.
        pager.currentItem = 2
        waitUntil { true }
        assertEquals(app.getString(R.string.next2), skip.text.toString())

        skip.performClick()
        waitUntil { true }
        // Skip moves on to page 3, the sign-in page, where both the skip text and the dots are
        // hidden.
        assertEquals(3, pager.currentItem)
        assertEquals(View.GONE, skip.visibility)
        assertEquals(View.GONE, welcome.findViewById<View>(R.id.welcomeDotsIndicator).visibility)
    }

    @Test
    fun googleSignInSendsTheServerAuthCode() {
        shadowOf(app).checkActivities(true)
        val welcome = start<WelcomeActivity>().get()
        welcome.findViewById<TextView>(R.id.skipText).performClick()
        waitUntil { welcome.findViewById<View>(R.id.signInGoogleButton) != null }
        welcome.findViewById<View>(R.id.signInGoogleButton).performClick()
        val signIn = shadowOf(welcome).nextStartedActivityForResult
        // The Google sign-in request must be the last activity the button started.
        assertEquals(signIn.intent, nextStarted(welcome))

        // GoogleSignInAccount.zaa builds an account from JSON carrying the server auth code and an
        // expiry one hour past now, given in seconds.
        val account = GoogleSignInAccount.zaa(
            """{"serverAuthCode":"google-code-1","expirationTime":${System.currentTimeMillis() / 1000 + 3600},"obfuscatedIdentifier":"u1","grantedScopes":[]}"""
        )
        // The account and a success status are put under the extra names the sign-in result is
        // read from.
        val result = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        shadowOf(welcome).receiveResult(signIn.intent, Activity.RESULT_OK, result)

        assertEquals(OnBoardingActivity::class.java.name, nextScreen(welcome))
        assertTrue(koin<IPrefs>().signedInByGoogle)
        // The fake server turned the auth code into a token that the app stored as uid; reading
        // the user by that uid gives the same token back.
        assertEquals(server.user(koin<IPrefs>().uid).token, koin<IPrefs>().uid)
    }

    @Test
    fun facebookSignInLogsInThenReusesTheToken() {
        shadowOf(app).checkActivities(true)
        val auth = start<AuthActivity>().get()
        auth.findViewById<View>(R.id.signInFacebookButton).performClick()
        val login = shadowOf(auth).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, nextStarted(auth)!!.component!!.className)

        // What Facebook's login screen hands back: a token with the permissions asked for.
        val request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        // nanoTime makes the token string new on every run; the token expires an hour from now and
        // grants the two permissions requested.
        val fbToken = AccessToken(
            "fb-token-" + System.nanoTime(), app.getString(R.string.facebook_app_id), "fb-user", listOf("public_profile", "email"),
            null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, Date(System.currentTimeMillis() + 3_600_000), Date(), Date()
        )
        // The result is built by the Facebook library's own factory, reached by reflection with
        // access checks switched off, so it parcels like a real one.
        val createTokenResult = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }
        val result = Intent().putExtra("com.facebook.LoginFragment:Result", createTokenResult.invoke(null, request, fbToken) as Parcelable)
        shadowOf(auth).receiveResult(login.intent, Activity.RESULT_OK, result)

        assertEquals(OnBoardingActivity::class.java.name, nextScreen(auth))
        assertTrue(koin<IPrefs>().signedInByFb)

        // The token the login left signs the same user in again; once onboarded and subscribed, to the main screen.
        val user = server.user(koin<IPrefs>().uid)
        user.onboardingFinished = true
        user.subscribed = true
        val again = start<AuthActivity>().get()
        again.findViewById<View>(R.id.signInFacebookButton).performClick()
        assertEquals(MainActivity::class.java.name, nextScreen(again))
    }

    @Test
    fun termsLinkOpensTheWebScreen() {
        val auth = start<AuthActivity>().get()
        val terms = auth.findViewById<TextView>(R.id.termsAndPrivacyTextView)
        // The terms text holds clickable spans, and the first of them is expected to be the
        // terms-of-use link.
        val links = (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java)
        links[0].onClick(terms)

        val web = nextStarted(auth)!!
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(app.getString(R.string.terms_of_use), web.getStringExtra(WebViewActivity.TITLE_PARAM))
        // Only the /terms ending is checked, so the base URL is free to change.
        assertTrue(web.getStringExtra(WebViewActivity.URL_PARAM)!!.endsWith("/terms"))
    }
}
