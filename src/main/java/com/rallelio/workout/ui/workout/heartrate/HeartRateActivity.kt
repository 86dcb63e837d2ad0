/*
 * Shows a full-screen, immersive host for the heart rate entry fragment and hands it the workout
 * action from the launch intent. Callers start it through the companion's startActivity, which
 * stores the action under the same key that onCreate reads back.
 */
package com.rallelio.workout.ui.workout.heartrate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.rallelio.workout.R
import com.rallelio.workout.network.response.workout.WorkoutAction
import com.rallelio.workout.ui.base.BaseActivity

class HeartRateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUiFullScreen()
        setContentView(R.layout.activity_heart_rate)

        // The cast fails if the activity was started without this extra. The fragment is added
        // only on first creation, because after recreation the fragment manager restores the
        // existing one.
        val action = intent.getSerializableExtra(ACTION_KEY) as WorkoutAction
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
                .replace(R.id.container, HeartRateFragment.newInstance(action))
                .commit()
    }


    private fun hideSystemUiFullScreen() {
        // Immersive sticky mode lets a swipe show the system bars briefly, and then they hide
        // again by themselves.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }


    companion object {
        private const val ACTION_KEY = "ACTION_KEY"

        fun startActivity(context: Context, action: WorkoutAction) {
            val intent = Intent(context, HeartRateActivity::class.java)
            intent.putExtra(ACTION_KEY, action)
            context.startActivity(intent)
        }
    }
}
