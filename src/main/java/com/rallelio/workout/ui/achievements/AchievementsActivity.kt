/*
 * Hosts the achievements screen from activity_achievements, under a toolbar titled with
 * R.string.achievements whose up arrow acts as back.
 */
package com.rallelio.workout.ui.achievements

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.rallelio.workout.R
import com.rallelio.workout.ui.base.BaseActivity

class AchievementsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_achievements)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.achievements)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow sends android.R.id.home, which is handled as a back press and reported
            // as consumed.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
