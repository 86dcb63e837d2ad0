/*
 * Hosts the weight statistics screen: it shows its layout, makes the layout's toolbar the action
 * bar with a title and a close icon in the up position, and treats a tap on that icon like the
 * back button.
 */
package com.rallelio.workout.ui.weightstat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.rallelio.workout.R
import com.rallelio.workout.ui.base.BaseActivity

class UserWeightDetailsActivity : BaseActivity() {

    companion object {
        /**
         * The intent carries no extras, so the screen needs nothing from the caller.
         */
        fun startActivity(context: Context) {
            val intent = Intent(context, UserWeightDetailsActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_weight)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setTitle(R.string.weight_stats)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_gray)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up/close icon enabled in onCreate; returning true marks the tap
        // as handled.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
