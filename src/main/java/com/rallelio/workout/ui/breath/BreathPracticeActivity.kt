/*
 * Opens the breath practice screen without the status bar and puts BreathPracticeFragment into
 * R.id.container.
 */
package com.rallelio.workout.ui.breath

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.rallelio.workout.R
import com.rallelio.workout.ui.base.BaseActivity

/**
 * Full-screen host of BreathPracticeFragment, which hides the system bars itself.
 */
class BreathPracticeActivity : BaseActivity() {

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, BreathPracticeActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_FULLSCREEN is set before setContentView, so the first layout is already drawn
        // without the status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_breath_practice)
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and a second replace would throw away its restored state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, BreathPracticeFragment.newInstance())
                .commit()
        }
    }
}
