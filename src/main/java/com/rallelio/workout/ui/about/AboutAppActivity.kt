/*
 * Shows the about screen. Its toolbar's close icon acts as back, and a contact button passes a
 * fixed address, an empty string and the localized email text to SendUtils.
 */
package com.rallelio.workout.ui.about

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.rallelio.workout.R
import com.rallelio.workout.ui.base.BaseActivity
import com.rallelio.workout.utils.ui.SendUtils

class AboutAppActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.menu_about)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(false)
        // The up indicator is drawn as a close icon, but pressing it still reaches
        // onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_gray)

        findViewById<MaterialButton>(R.id.contactUs).setOnClickListener {
            SendUtils.sendEmail(
                this,
                "contact@app.example",
                "",
                getString(R.string.email_text)
            )
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The close button arrives as android.R.id.home and is handled as a back press. The
            // inner return true reports it as consumed, and every other item falls through to the
            // superclass.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
