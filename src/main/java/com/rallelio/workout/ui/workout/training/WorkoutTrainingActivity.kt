/*
 * Shows one workout action in full screen. A caller passes the WorkoutAction to startActivity,
 * which puts it in the intent under ACTION_KEY. onCreate reads it back and places a
 * WorkoutTrainingFragment built from it in R.id.container. The immersive flags are set before the
 * layout in onCreate and set again in onResume, so they are in force each time the activity
 * returns to the foreground.
 */
package com.rallelio.workout.ui.workout.training

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.rallelio.workout.R
import com.rallelio.workout.network.response.workout.WorkoutAction
import com.rallelio.workout.ui.base.BaseActivity

class WorkoutTrainingActivity : BaseActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		hideSystemUiFullScreen()
		setContentView(R.layout.activity_workout_training)

		// The cast throws if the extra is absent or of another type, so this activity must be
		// started through startActivity below.
		val action = intent.getSerializableExtra(ACTION_KEY) as WorkoutAction
		// A recreated activity keeps its restored fragment, and with it the running exercise.
		if (savedInstanceState == null) {
			supportFragmentManager.beginTransaction()
					.replace(R.id.container, WorkoutTrainingFragment.newInstance(action))
					.commit()
		}
	}

	override fun onResume() {
		super.onResume()
		hideSystemUiFullScreen()
	}

	private fun hideSystemUiFullScreen() {
		// FLAG_FULLSCREEN hides the status bar for the window. The decor-view flags hide the
		// navigation bar too, and IMMERSIVE_STICKY lets a swipe show the bars briefly before they
		// hide again.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
		window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				or View.SYSTEM_UI_FLAG_LOW_PROFILE
				or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				or View.SYSTEM_UI_FLAG_FULLSCREEN)
	}

	companion object {
		private const val ACTION_KEY = "ACTION_KEY"

		fun startActivity(context: Context, action: WorkoutAction) {
			val intent = Intent(context, WorkoutTrainingActivity::class.java)
			// putExtra with this value relies on WorkoutAction being Serializable, matching
			// getSerializableExtra in onCreate.
			intent.putExtra(ACTION_KEY, action)
			context.startActivity(intent)
		}
	}


}
