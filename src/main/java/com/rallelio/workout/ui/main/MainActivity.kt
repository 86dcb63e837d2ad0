/*
 * Wires the main screen to MainViewModel. Menu picks and the avatar tap either call the view model
 * or start other screens directly. The view model's events come back through observers that
 * navigate, sign out of Google or Facebook, show toasts or load the avatar. A picked image returns
 * through onActivityResult, is copied into the cache and is handed to the view model.
 */
package com.rallelio.workout.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.rallelio.workout.R
import com.rallelio.workout.ui.about.AboutAppActivity
import com.rallelio.workout.ui.auth.AuthActivity
import com.rallelio.workout.ui.auth.interfaces.IFacebookAuth
import com.rallelio.workout.ui.auth.interfaces.IGoogleAuth
import com.rallelio.workout.ui.billing.BillingActivity
import com.rallelio.workout.ui.challenges.ChallengesActivity
import com.rallelio.workout.ui.connecttv.ConnectTvActivity
import com.rallelio.workout.ui.settings.SettingsActivity
import com.rallelio.workout.ui.useractivity.UserActivityActivity
import com.rallelio.workout.ui.usergoals.edit.EditUserGoalsActivity
import com.rallelio.workout.ui.usergoals.goal.UserGoalsActivity
import java.io.File
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The main screen: home under a toolbar with the user's avatar and the menu of the other screens.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Ties the picker's answer to this activity's onActivityResult; any other request code
         * there is ignored.
         */
        private const val REQUEST_PICK_IMAGE = 10100

        fun startActivity(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }

    /**
     * viewModel() gives this activity its own MainViewModel. Koin supplies the two auth objects
     * whose signOut the view model's events trigger.
     */
    private val viewModel: MainViewModel by viewModel()
    private val googleAuth: IGoogleAuth by inject()
    private val facebookAuth: IFacebookAuth by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        val avatar = findViewById<ImageView>(R.id.userProfileImage)
        avatar.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE)
        }

        // Observers are bound to this activity's lifecycle, so they fire only while it is started
        // and are removed when it is destroyed.
        viewModel.signOutGoogleEvent.observe(this, Observer { googleAuth.signOut() })
        viewModel.signOutFbEvent.observe(this, Observer { facebookAuth.signOut() })
        // Finishing after starting AuthActivity takes the main screen off the back stack, so back
        // from sign-in does not return here.
        viewModel.goToAuthScreenEvent.observe(this, Observer {
            AuthActivity.startActivity(this)
            finish()
        })
        viewModel.goToGoalsScreenEvent.observe(this, Observer { UserGoalsActivity.startActivity(this) })
        viewModel.goToEditGoalScreenEvent.observe(this, Observer { EditUserGoalsActivity.startActivity(this) })
        viewModel.openBillingScreenEvent.observe(this, Observer { BillingActivity.startActivity(this) })
        viewModel.finishScreen.observe(this, Observer { finish() })
        viewModel.noInternetEvent.observe(this, Observer {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        })
        viewModel.showErrorEvent.observe(this, Observer {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
        })
        // A null or empty url leaves the avatar showing whatever it already has; Glide loads into
        // the view found above.
        viewModel.userProfileImage.observe(this, Observer { url ->
            if (!url.isNullOrEmpty()) Glide.with(this).load(url).into(avatar)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes the menu shown.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Goals and logout are passed to the view model; every other listed item starts its screen
        // here.
        when (item.itemId) {
            R.id.menuYourGoals -> viewModel.goalsItemClick()
            R.id.menuChallenges -> startActivity(Intent(this, ChallengesActivity::class.java))
            R.id.menuSettings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.menuAbout -> startActivity(Intent(this, AboutAppActivity::class.java))
            R.id.menuConnectTv -> ConnectTvActivity.startActivity(this)
            R.id.menuUserActivity -> startActivity(Intent(this, UserActivityActivity::class.java))
            R.id.menuLogout -> viewModel.logout()
            else -> return super.onOptionsItemSelected(item)
        }
        // True marks the item as handled.
        return true
    }

    /**
     * The picked picture is copied to a file, which the upload sends.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // data or its uri can be null, for instance when the picker is cancelled; the check below
        // then does nothing.
        val uri = data?.data
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && uri != null) {
            // The file has a fixed name in cacheDir, so each pick overwrites the previous copy.
            val file = File(cacheDir, "avatar")
            // use closes both streams, even when the copy throws.
            contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            viewModel.updateImage(file)
        }
    }
}
