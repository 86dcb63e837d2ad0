/*
 * Shows a full-screen splash layout and lets SplashViewModel decide where the user goes next. Four
 * navigation events each open one screen (main, welcome, onboarding or billing) and finish this
 * activity. Two error events show a short toast and leave the splash open. The activity keeps no
 * state of its own; every decision arrives through the view model's LiveData.
 */
package com.rallelio.workout.ui.splash

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.rallelio.workout.R
import com.rallelio.workout.ui.billing.BillingActivity
import com.rallelio.workout.ui.main.MainActivity
import com.rallelio.workout.ui.onboarding.OnBoardingActivity
import com.rallelio.workout.ui.welcome.WelcomeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashActivity : AppCompatActivity() {

    /**
     * Koin resolves this lazily and scopes it to the activity, so it survives configuration
     * changes.
     */
    private val splashViewModel: SplashViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUiFullScreen()
        setContentView(R.layout.activity_splash)

        // Observers are tied to this activity's lifecycle; a false value is ignored, so only true
        // navigates.
        splashViewModel.startMainScreenEvent.observe(this, object: Observer<Boolean>{
            override fun onChanged(value: Boolean) {
                if (value)
                   startMainScreen()
            }
        })

        splashViewModel.startWelcomeScreenEvent.observe(this, object: Observer<Boolean>{
            override fun onChanged(value: Boolean) {
                if (value)
                    startWelcomeScreen()
            }
        })

        splashViewModel.startOnboardingScreenEvent.observe(this, object: Observer<Boolean>{
            override fun onChanged(value: Boolean) {
                if (value)
                    startOnboardingScreen()
            }
        })

        splashViewModel.startSubsScreenEvent.observe(this, object: Observer<Boolean>{
            override fun onChanged(value: Boolean) {
                if (value)
                    startSubsScreen()
            }
        })

        // The posted value is ignored, so even false shows the toast.
        splashViewModel.showNoInternetErrorEvent.observe(this, object : Observer<Boolean> {
            override fun onChanged(value: Boolean) = showError(getString(R.string.no_internet_connection))
        })

        splashViewModel.showErrorEvent.observe(this, object: Observer<Boolean>{
            override fun onChanged(value: Boolean) = showError(getString(R.string.error))
        })
    }

    private fun showError(error: String) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
    }
    //region Nav methods
    private fun startWelcomeScreen() {
        WelcomeActivity.startActivity(this)
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here; each navigation method does this.
        finish()
    }

    private fun startMainScreen() {
        MainActivity.startActivity(this)
        finish()
    }

    private fun startOnboardingScreen(){
        OnBoardingActivity.startActivity(this)
        finish()
    }

    private fun startSubsScreen() {
        BillingActivity.startActivity(this)
        finish()
    }
    //endregion

    private fun hideSystemUiFullScreen() {
        // Immersive sticky hides the status and navigation bars until a swipe briefly shows them;
        // the two layout flags stop the content from resizing when that happens.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}
