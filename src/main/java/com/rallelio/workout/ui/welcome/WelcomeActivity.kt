/*
 * Shows a swipeable set of welcome pages followed by a sign-in page, and connects the Google and
 * Facebook sign-in helpers to AuthViewModel. Each helper's LiveData output (user, error, cancel)
 * is passed to the view model. The view model's events send control back: they start or end helper
 * sign-in, open the onboarding, main or billing screen, or show an error snackbar. Activity
 * results are forwarded to both helpers, and the Facebook helper is told when the activity is
 * destroyed.
 */
package com.rallelio.workout.ui.welcome

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.snackbar.Snackbar
import com.rallelio.workout.R
import com.rallelio.workout.ui.auth.AuthErrorState
import com.rallelio.workout.ui.auth.AuthViewModel
import com.rallelio.workout.ui.auth.interfaces.IFacebookAuth
import com.rallelio.workout.ui.auth.interfaces.IGoogleAuth
import com.rallelio.workout.ui.billing.BillingActivity
import com.rallelio.workout.ui.main.MainActivity
import com.rallelio.workout.ui.onboarding.OnBoardingActivity
import com.rallelio.workout.utils.L
import kotlinx.android.synthetic.main.activity_welcome.*
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class WelcomeActivity : AppCompatActivity() {
    /**
     * Resolved on first access. That first access happens in onCreate, when the observers below
     * are registered.
     */
    private val authViewModel: AuthViewModel by lazy {
        getViewModel<AuthViewModel>()
    }

    /**
     * Both sign-in helpers are fetched lazily from Koin's root scope, so neither is resolved
     * before onCreate touches it.
     */
    private val googleSignInDelegate by lazy {
        getKoin().rootScope.get<IGoogleAuth>()
    }

    private val fbAuth by lazy {
        getKoin().rootScope.get<IFacebookAuth>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        welcomeViewPager.adapter = WelcomeAdapter(this)
        // A limit of 4 covers all four pages (three welcome pages plus sign-in), so every page
        // stays built while the user swipes.
        welcomeViewPager.offscreenPageLimit = 4
        welcomeDotsIndicator.setViewPager2(welcomeViewPager)

        // Skip, and the Next label shown on the third page, both jump straight to the sign-in
        // page.
        skipText.setOnClickListener {
            startRegisterScreen()
        }

        welcomeViewPager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback(){
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // WelcomeAdapter appends the sign-in page after the enum entries, so position 3 is
                // that page. The dots and the skip/next text are hidden there.
                if(position == WelcomeScreensList.values().size) {
                    welcomeDotsIndicator.visibility = View.GONE
                    skipText.visibility = View.GONE
                } else {
                    welcomeDotsIndicator.visibility = View.VISIBLE
                    skipText.visibility = View.VISIBLE
                    // Position 2 is the last welcome page, where the label reads as a next step
                    // instead of a skip.
                    if (position == WelcomeScreensList.WelcomeScreen3.index) {
                        skipText.setText(R.string.next2)
                    } else {
                        skipText.setText(R.string.skip)
                    }
                }

            }
        })

        googleSignInDelegate.googleError.observe(this, Observer { googleError ->
            authViewModel.onGoogleError(googleError)
        })

        googleSignInDelegate.googleCancelled.observe(this, Observer {
            authViewModel.onGoogleCancelled()
        })

        // A null Google user is dropped without notifying the view model.
        googleSignInDelegate.googleUser.observe(this, Observer { googleUser ->
            googleUser?.let {
                authViewModel.onGoogleUserReceived(googleUser)
            }
        })

        // A start event launches the Google sign-in flow, with this activity as its host.
        authViewModel.startGoogleAuthEvent.observe(this, Observer {
            googleSignInDelegate.signIn(this)
        })

        authViewModel.signInGoogleEvent.observe(this, Observer {
            googleSignInDelegate.signOut()
        })

        // A null Facebook user is handled as a failure. It is logged, and lockButtons is reset to
        // false so the buttons can be pressed again.
        fbAuth.fbUser.observe(this, Observer {fbUser ->
            if(fbUser != null) {
                authViewModel.onFacebookUserReceived(fbUser)
            } else {
                L.e("fbAuth.fbUser", "error, auth is null")
                authViewModel.lockButtons.value = false
            }
        })

        // The activity unlocks the buttons itself, after the view model has been given the error.
        fbAuth.fbError.observe(this, Observer {fbError ->
            authViewModel.onFBError(fbError)
            authViewModel.lockButtons.value = false
        })

        authViewModel.startFacebookAuthEvent.observe(this, Observer {
            fbAuth.signInAndGetUser(this)
        })

        // Each navigation event starts its target screen and finishes this activity.
        authViewModel.showOnboarding.observe(this, Observer {
            startOnboardingScreen()
        })

        authViewModel.showMainScreen.observe(this, Observer {
            startMainScreen()
        })

        authViewModel.showSubsScreen.observe(this, Observer {
            startBillingScreen()
        })

        // Only AUTH_GET_GOOGLE_TOKEN_ERROR also signs out of Google.
        authViewModel.onErrorAuthEvent.observe(this, Observer { error ->
            when(error.authErrorState) {
                AuthErrorState.NO_INTERNET -> showNoInternet()
                AuthErrorState.FB_ERROR -> showFbError(error.message)
                AuthErrorState.GOOGLE_ERROR -> showGoogleError(error.message)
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

    private fun startRegisterScreen() {
        // values().size is 3, which is the position of the sign-in page appended by
        // WelcomeAdapter.
        welcomeViewPager.setCurrentItem(WelcomeScreensList.values().size)
    }

    /**
     * Every error snackbar is anchored on welcomeMainContainer and shown for LENGTH_LONG.
     */
    private fun showNoInternet() {
        Snackbar.make(
            welcomeMainContainer,
            R.string.no_internet_connection,
            Snackbar.LENGTH_LONG
        ).show()
    }

    /**
     * With a message, the text is the Facebook error string, a space, then the message. A null
     * message shows the resource string alone.
     */
    private fun showFbError(message: String?) {
        if (message == null) {
            Snackbar.make(
                welcomeMainContainer,
                R.string.facebook_error,
                Snackbar.LENGTH_LONG
            ).show()
        } else {
            val errorMessage = "${getString(R.string.facebook_error)} $message"
            Snackbar.make(
                welcomeMainContainer,
                errorMessage,
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Uses the same null rule as showFbError, with the Google sign-in error string.
     */
    private fun showGoogleError(message: String?) {
        if (message == null) {
            Snackbar.make(
                welcomeMainContainer,
                R.string.google_sign_in_error,
                Snackbar.LENGTH_LONG
            ).show()
        } else {
            val errorMessage = "${getString(R.string.google_sign_in_error)} $message"
            Snackbar.make(
                welcomeMainContainer,
                errorMessage,
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    private fun showOtherError() {
        Snackbar.make(
            welcomeMainContainer,
            R.string.auth_error1,
            Snackbar.LENGTH_LONG
        ).show()
    }

    private fun showAuthGetGoogleTokenError() {
        Snackbar.make(
            welcomeMainContainer,
            R.string.auth_error2,
            Snackbar.LENGTH_LONG
        ).show()
    }

    private fun showAuthGetFbTokenError() {
        Snackbar.make(
            welcomeMainContainer,
            R.string.auth_error4,
            Snackbar.LENGTH_LONG
        ).show()
    }

    private fun showGetProfileError() {
        Snackbar.make(
            welcomeMainContainer,
            R.string.auth_error3,
            Snackbar.LENGTH_LONG
        ).show()
    }



    override fun onDestroy() {
        // Notifies the Facebook helper before the superclass teardown runs.
        fbAuth.onDestroy()
        super.onDestroy()
    }

    /**
     * Calling finish removes the welcome screen, so Back from the next screen does not return
     * here.
     */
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

    companion object {
        /**
         * Starts a new instance with no extras, so callers need only a Context.
         */
        fun startActivity(context: Context) {
            val intent = Intent(context, WelcomeActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to both helpers, Facebook first and then Google, with no filtering by
        // request code here.
        fbAuth.onActivityResult(requestCode, resultCode, data)
        googleSignInDelegate.onActivityResult(requestCode, resultCode, data)
    }
}
