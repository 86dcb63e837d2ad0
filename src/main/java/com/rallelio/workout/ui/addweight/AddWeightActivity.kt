/*
 * Hosts the add-weight screen: the layout's toolbar becomes the action bar with a title and an up
 * arrow, and pressing that arrow acts like Back.
 */
package com.rallelio.workout.ui.addweight

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.rallelio.workout.R
import com.rallelio.workout.ui.base.BaseActivity

class AddWeightActivity : BaseActivity() {

    companion object {

        /**
         * Starts this screen without extras, so it needs no input from the caller.
         */
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AddWeightActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_weight)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.add_your_weight)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up is treated as Back, so it returns to whichever screen launched this one; other
            // items go to the superclass.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
