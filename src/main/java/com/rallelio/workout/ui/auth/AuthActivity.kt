/*
 * Runs the sign-in screen: it passes the Google and Facebook delegates' results to AuthViewModel,
 * then carries out the view model's navigation, button-lock and error events. A tap on a button
 * goes to the view model, which answers with a start event. That event makes the delegate open its
 * sign-in UI. The result returns through onActivityResult to the delegates, and their LiveData
 * values go back into the view model. Every observer is registered in onCreate, before any click
 * can happen. The Facebook delegate must also receive onDestroy.
 */
package com.rallelio.workout.ui.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textview.MaterialTextView
import com.rallelio.workout.R
import com.rallelio.workout.ui.auth.interfaces.IFacebookAuth
import com.rallelio.workout.ui.auth.interfaces.IGoogleAuth
import com.rallelio.workout.ui.auth.model.AuthError
import com.rallelio.workout.ui.auth.model.IAuth
import com.rallelio.workout.ui.billing.BillingActivity
import com.rallelio.workout.ui.main.MainActivity
import com.rallelio.workout.ui.onboarding.OnBoardingActivity
import com.rallelio.workout.ui.web.WebViewActivity
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class AuthActivity : AppCompatActivity() {

    companion object {
        /**
         * Builds an explicit intent with no extras, so the screen needs no input to start.
         */
        fun startActivity(context: Context) {
            val intent = Intent(context, AuthActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * The view model is obtained through Koin for this activity, and the two delegates are
     * injected lazily, so they are resolved the first time onCreate uses them.
     */
    private val authViewModel: AuthViewModel by viewModel()
    private val googleSignInDelegate: IGoogleAuth by inject()
    private val fbAuth: IFacebookAuth by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        configureTermsAndPrivacyTextView()

        // The Google delegate's outcomes are not handled here; each one is forwarded to the view
        // model, which decides what event to emit.
        googleSignInDelegate.googleError.observe(this, Observer { error ->
            authViewModel.onGoogleError(error)
        })
        googleSignInDelegate.googleCancelled.observe(this, Observer {
            authViewModel.onGoogleCancelled()
        })
        // Null emissions are dropped, so only a non-null IAuth reaches onGoogleUserReceived.
        googleSignInDelegate.googleUser.observe(this, Observer<IAuth?> { googleUser ->
            googleUser?.let { authViewModel.onGoogleUserReceived(it) }
        })
        // The click does not touch the delegate directly; the view model replies through
        // startGoogleAuthEvent, which is observed below.
        findViewById<MaterialButton>(R.id.signInGoogleButton).setOnClickListener {
            authViewModel.signInWithGoogle()
        }
        // Each navigation handler starts the next screen and finishes this one, so pressing back
        // there does not return to sign-in.
        authViewModel.showOnboarding.observe(this, Observer {
            startOnboardingScreen()
        })
        authViewModel.showMainScreen.observe(this, Observer {
            startMainScreen()
        })
        authViewModel.showSubsScreen.observe(this, Observer {
            startBillingScreen()
        })
        // Passes this activity so the delegate can launch its sign-in UI; the result comes back
        // through onActivityResult.
        authViewModel.startGoogleAuthEvent.observe(this, Observer {
            googleSignInDelegate.signIn(this)
        })
        // This event calls signOut on the delegate, not signIn.
        authViewModel.signInGoogleEvent.observe(this, Observer {
            googleSignInDelegate.signOut()
        })
        // Same null filter as for Google, so only a real user reaches the view model.
        fbAuth.fbUser.observe(this, Observer<IAuth?> { user ->
            user?.let { authViewModel.onFacebookUserReceived(it) }
        })
        fbAuth.fbError.observe(this, Observer { error ->
            authViewModel.onFBError(error)
        })
        findViewById<MaterialButton>(R.id.signInFacebookButton).setOnClickListener {
            authViewModel.signInWithFB()
        }
        authViewModel.startFacebookAuthEvent.observe(this, Observer {
            fbAuth.signInAndGetUser(this)
        })
        // One flag drives both buttons: true disables both, so a second provider cannot be started
        // while the view model has them locked.
        authViewModel.lockButtons.observe(this, Observer { lockedButtons ->
            findViewById<MaterialButton>(R.id.signInGoogleButton).isEnabled = !lockedButtons
            findViewById<MaterialButton>(R.id.signInFacebookButton).isEnabled = !lockedButtons
        })
        // Each AuthErrorState constant is mapped to one snackbar; a new constant needs its own
        // branch here to show anything.
        authViewModel.onErrorAuthEvent.observe(this, Observer<AuthError> { authError ->
            when (authError.authErrorState) {
                AuthErrorState.NO_INTERNET -> showNoInternet()
                AuthErrorState.FB_ERROR -> showFbError(authError.message)
                AuthErrorState.GOOGLE_ERROR -> showGoogleError(authError.message)
                // This is the only error branch that also signs the Google delegate out before
                // showing its message.
                AuthErrorState.AUTH_GET_GOOGLE_TOKEN_ERROR -> {
                    googleSignInDelegate.signOut()
                    showAuthGetGoogleTokenError()
                }
                AuthErrorState.AUTH_GET_FB_TOKEN_ERROR -> showAuthGetFbTokenError()
                AuthErrorState.AUTH_GET_PROFILE_ERROR -> showGetProfileError()
                AuthErrorState.OTHER -> showOtherError()
            }
        })
    }

    /**
     * Builds the prefix, a newline, the terms link, the joining word and the privacy link, styling
     * each piece right after appending it. Each span runs from length minus the piece's length to
     * length. For example, with a 30-character prefix plus newline and a 12-character terms
     * string, the terms span covers 30 to 42.
     */
    private fun configureTermsAndPrivacyTextView() {
        val termsOfUse = getString(R.string.terms_of_use)
        val privacyPolicy = getString(R.string.privacy_policy)
        val and = getString(R.string.and)

        val spanTermsPrivacy = SpannableStringBuilder(getString(R.string.by_registering_you_agree_to))
        spanTermsPrivacy.append("\n")
        // The white colour covers everything appended so far, the prefix and the newline.
        spanTermsPrivacy.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.linkColorWhite)), 0, spanTermsPrivacy.length, 0)

        spanTermsPrivacy.append(termsOfUse)
        // updateDrawState replaces the default link paint with blue and an underline; onClick
        // opens the page in WebViewActivity with the string as its title.
        spanTermsPrivacy.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.startActivityUrl(this@AuthActivity, termsOfUse, "https://fitness-app.example/terms")
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@AuthActivity, R.color.linkColorBlue)
                ds.isUnderlineText = true
            }
        }, spanTermsPrivacy.length - termsOfUse.length, spanTermsPrivacy.length, 0)

        spanTermsPrivacy.append(and)
        // The joining word gets the white colour too, so only the two links appear blue.
        spanTermsPrivacy.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.linkColorWhite)), spanTermsPrivacy.length - and.length, spanTermsPrivacy.length, 0)

        spanTermsPrivacy.append(privacyPolicy)
        spanTermsPrivacy.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.startActivityUrl(this@AuthActivity, privacyPolicy, "https://fitness-app.example/privacy")
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@AuthActivity, R.color.linkColorBlue)
                ds.isUnderlineText = true
            }
        }, spanTermsPrivacy.length - privacyPolicy.length, spanTermsPrivacy.length, 0)

        // Without LinkMovementMethod, taps on the text would never reach the ClickableSpan onClick
        // handlers.
        findViewById<MaterialTextView>(R.id.termsAndPrivacyTextView).movementMethod =
            LinkMovementMethod.getInstance()
        findViewById<MaterialTextView>(R.id.termsAndPrivacyTextView).setText(
            spanTermsPrivacy,
            TextView.BufferType.SPANNABLE
        )
    }

    private fun showNoInternet() {
        Snackbar.make(findViewById<RelativeLayout>(R.id.authMainContainer), R.string.no_internet_connection, Snackbar.LENGTH_LONG).show()
    }

    /**
     * With a null message only the base string is shown; otherwise the message follows it after
     * one space, as in base + " " + message.
     */
    private fun showFbError(message: String?) {
        if (message == null) {
            Snackbar.make(findViewById<RelativeLayout>(R.id.authMainContainer), R.string.facebook_error, Snackbar.LENGTH_LONG).show()
        } else {
            Snackbar.make(findViewById<RelativeLayout>(R.id.authMainContainer),
                getString(R.string.facebook_error) + " " + message, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Same null handling as the Facebook error, using the Google string.
     */
    private fun showGoogleError(message: String?) {
        if (message == null) {
            Snackbar.make(findViewById<RelativeLayout>(R.id.authMainContainer), R.string.google_sign_in_error, Snackbar.LENGTH_LONG).show()
        } else {
            Snackbar.make(findViewById<RelativeLayout>(R.id.authMainContainer),
                getString(R.string.google_sign_in_error) + " " + message, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * This snackbar and the three token and profile ones below show a fixed resource string and
     * carry no detail from the error.
     */
    private fun showOtherError() {
        Snackbar.make(findViewById<RelativeLayout>(R.id.authMainContainer), R.string.auth_error1, Snackbar.LENGTH_LONG).show()
    }

    private fun showAuthGetGoogleTokenError() {
        Snackbar.make(findViewById<RelativeLayout>(R.id.authMainContainer), R.string.auth_error2, Snackbar.LENGTH_LONG).show()
    }

    private fun showAuthGetFbTokenError() {
        Snackbar.make(findViewById<RelativeLayout>(R.id.authMainContainer), R.string.auth_error4, Snackbar.LENGTH_LONG).show()
    }

    private fun showGetProfileError() {
        Snackbar.make(findViewById<RelativeLayout>(R.id.authMainContainer), R.string.auth_error3, Snackbar.LENGTH_LONG).show()
    }

    /**
     * The Facebook delegate is released before super.onDestroy; the Google delegate gets no
     * matching call here.
     */
    override fun onDestroy() {
        fbAuth.onDestroy()
        super.onDestroy()
    }

    private fun startOnboardingScreen() {
        OnBoardingActivity.startActivity(this)
        finish()
    }

    private fun startMainScreen() {
        MainActivity.startActivity(this)
        finish()
    }

    private fun startBillingScreen() {
        BillingActivity.startActivity(this)
        finish()
    }

    /**
     * Every result is forwarded to both delegates, Facebook first, with no request-code filtering
     * in this method.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fbAuth.onActivityResult(requestCode, resultCode, data)
        googleSignInDelegate.onActivityResult(requestCode, resultCode, data)
    }

}
