/*
 * Shows the challenges layout under a toolbar. The toolbar's up arrow is replaced by a close icon,
 * and tapping it goes back like the system back button.
 */
package com.rallelio.workout.ui.challenges

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.rallelio.workout.R
import com.rallelio.workout.ui.base.BaseActivity

class ChallengesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenges)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setTitle(R.string.menu_challenges)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(false)
        // Only the icon changes; the click still arrives as android.R.id.home and is handled
        // below.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_gray)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Back is used here instead of parent navigation, so closing returns to whichever screen
        // opened this one.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
