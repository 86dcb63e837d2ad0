/*
 * Hosts the workout video full screen. startActivity packs a WorkoutAction and a
 * VideoScreenNextAction into the intent, and onCreate reads both back and hands them to a new
 * WorkoutVideoFragment placed in R.id.container. The window flags that hide the status and
 * navigation bars are set before the layout is inflated and again on every resume, so the bars are
 * hidden each time the activity comes back to the foreground.
 */
package com.rallelio.workout.ui.workout.video

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.view.WindowManager
import com.rallelio.workout.R
import com.rallelio.workout.network.response.workout.WorkoutAction
import com.rallelio.workout.ui.base.BaseActivity

class WorkoutVideoActivity : BaseActivity() {

    companion object {
        private const val ACTION_KEY = "ACTION_KEY"
        private const val NEXT_ACTION_KEY = "NEXT_ACTION_KEY"

        /**
         * Starts the activity from any Context; these extra keys must match the ones onCreate
         * reads back.
         */
        fun startActivity(
            context: Context,
            action: WorkoutAction,
            nextAction: VideoScreenNextAction
        ) {
            val intent = Intent(context, WorkoutVideoActivity::class.java)
            intent.putExtra(ACTION_KEY, action)
            intent.putExtra(NEXT_ACTION_KEY, nextAction)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUiFullScreen()
        setContentView(R.layout.activity_workout_video)
        // Both casts are unchecked, so a missing extra or one of another type throws here and the
        // screen never opens.
        val action = intent.getSerializableExtra(ACTION_KEY) as WorkoutAction
        val nextAction = intent.getSerializableExtra(NEXT_ACTION_KEY) as VideoScreenNextAction
        // A recreated activity keeps its restored fragment, and with it the video's view model.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, WorkoutVideoFragment.newInstance(action, nextAction))
                .commit()
        }
    }

    private fun hideSystemUiFullScreen() {
        //set fullscreen flag
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        //hide navigation bar in sticky immersive mode
        val decorView: View = window.decorView
        // The LAYOUT_* flags lay the content out as if the bars were already gone, so it does not
        // jump when they hide; IMMERSIVE_STICKY lets a swipe show the bars briefly without
        // clearing the hide flags.
        decorView.systemUiVisibility = (SYSTEM_UI_FLAG_LAYOUT_STABLE
                or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or SYSTEM_UI_FLAG_FULLSCREEN
                or SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    override fun onResume() {
        super.onResume()
        hideSystemUiFullScreen()
    }
}
