/*
 * Hosts the profile screen: it sets up a toolbar with an up arrow, then turns the view model's
 * events into a loading spinner, error toasts and closing the screen. Both the toolbar's up arrow
 * and the system back press go to the view model's onBackPressed. The view model then decides
 * whether finishScreenEvent closes the activity.
 */
package com.rallelio.workout.ui.userprofile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.rallelio.workout.R
import com.rallelio.workout.ui.base.BaseActivity

import org.koin.androidx.viewmodel.ext.android.viewModel

class UserProfileActivity : BaseActivity() {

    /**
     * Resolved lazily by Koin, so it is created the first time onCreate reads it to observe
     * events.
     */
    private val viewModel: UserProfileViewModel by viewModel()

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, UserProfileActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_profile)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.your_profile)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(false)

        // The spinner is hidden with INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        viewModel.showLoadingEvent.observe(this) {
            if (it) {
                findViewById<ProgressBar>(R.id.pbLoading).visibility = View.VISIBLE
            } else {
                findViewById<ProgressBar>(R.id.pbLoading).visibility = View.INVISIBLE
            }
        }

        // navigation
        viewModel.finishScreenEvent.observe(this) {
            // The activity closes only here, because the back press override never calls the
            // default handling.
            finish()
        }

        // show error
        viewModel.noInternetEvent.observe(this) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        }
        viewModel.showErrorEvent.observe(this) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            // The up arrow goes through the same back path, so the view model decides about
            // closing here too.
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * super is not called, so a back press never finishes the activity by itself; closing waits
     * for finishScreenEvent.
     */
    override fun onBackPressed() {
        viewModel.onBackPressed()
    }
}
