/*
 * Shows the goal-editing layout under a toolbar whose up control displays a close icon instead of
 * the usual arrow. Other screens open it through the companion's startActivity.
 */
package com.rallelio.workout.ui.usergoals.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.rallelio.workout.R
import com.rallelio.workout.ui.base.BaseActivity

class EditUserGoalsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_user_goals)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.menu_your_goals)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_gray)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's close control is reported as android.R.id.home, so tapping it does the
            // same as the system back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Opens the screen from any Context with a plain intent that carries no extras.
         */
        fun startActivity(context: Context) {
            val intent = Intent(context, EditUserGoalsActivity::class.java)
            context.startActivity(intent)
        }
    }
}
