/*
 * Shows the activity_user_goals layout under a toolbar titled menu_your_goals, whose close-icon up
 * button acts as a back press.
 */
package com.rallelio.workout.ui.usergoals.goal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.rallelio.workout.R
import com.rallelio.workout.ui.base.BaseActivity

class UserGoalsActivity : BaseActivity() {

    companion object {
        /**
         * The Intent carries no extras, so this screen takes no input.
         */
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, UserGoalsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_goals)
        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.menu_your_goals)
        // Enabling up shows the close icon and sends its taps to onOptionsItemSelected as
        // android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_gray)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Returning true marks the tap as handled; other items fall through to the base class.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
