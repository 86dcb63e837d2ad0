package com.rallelio.workout.ui.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.rallelio.workout.R

/**
 * Hosts the three onboarding steps in a navigation graph; the steps share this activity's
 * OnboardingViewModel, and the last one closes the activity.
 */
class OnBoardingActivity : AppCompatActivity() {

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, OnBoardingActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
    }
}
