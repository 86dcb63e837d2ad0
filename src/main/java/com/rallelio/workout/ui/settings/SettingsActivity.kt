/*
 * Hosts the settings screen. It inflates the settings layout, makes its toolbar the action bar and
 * puts a close icon in the up position.
 */
package com.rallelio.workout.ui.settings

import android.os.Bundle
import android.view.MenuItem
import com.rallelio.workout.R
import com.rallelio.workout.ui.base.BaseActivity

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setTitle(R.string.menu_settings)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(false)
            setHomeAsUpIndicator(R.drawable.ic_close_gray)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            // The close icon leaves the screen the same way the back key does, and returning true
            // marks the tap as handled.
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
