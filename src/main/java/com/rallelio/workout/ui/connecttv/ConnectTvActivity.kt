/*
 * Hosts the TV-connection flow. It sets up a toolbar whose up button shows a close icon, passes
 * the launch flag to the Koin-provided view model, and then reacts to the view model's events by
 * navigating, opening a browser, showing toasts or finishing. Opening the QR scanner first needs
 * the camera permission. If the permission is missing, it is requested, and the result callback
 * performs the same navigation once the permission is granted. The two companion launchers differ
 * only in whether they add the outside-start extra.
 */
package com.rallelio.workout.ui.connecttv

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import com.rallelio.workout.R
import com.rallelio.workout.ui.base.BaseActivity
import com.rallelio.workout.ui.main.MainActivity
import com.rallelio.workout.utils.BrowserUtils
import org.koin.androidx.viewmodel.ext.android.viewModel

class ConnectTvActivity : BaseActivity() {

    private val viewModel: ConnectTvViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_tv)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle(R.string.tv_app_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_gray)

        // startedFromOutside is set only when the extra is present, so a launch through
        // startActivity leaves the view model's own default value in place.
        if (intent.hasExtra(KEY_START_FROM_OUTSIDE)) {
            viewModel.startedFromOutside = intent.getBooleanExtra(KEY_START_FROM_OUTSIDE, true)
        }

        viewModel.apply {
            startMainScreenEvent.observe(this@ConnectTvActivity, Observer { startMainScreen() })
            openScanQrCodeEvent.observe(this@ConnectTvActivity, Observer {
                // With the permission already granted, the activity navigates straight to the
                // scanner. Otherwise it requests the permission, and onRequestPermissionsResult
                // continues the navigation.
                if (isCameraPermissionGranted()) {
                    Navigation.findNavController(this@ConnectTvActivity, R.id.nav_host_connect_tv_fragment)
                            .navigate(R.id.action_connectTvFragment_to_scanQrCodeFragment)
                } else {
                    ActivityCompat.requestPermissions(this@ConnectTvActivity,
                            arrayOf(Manifest.permission.CAMERA),
                            REQUEST_CAMERA_PERMISSION)
                }
            })
            // The platform's string resource is resolved to a display name, which is then
            // formatted into the "available soon" message.
            showSoonNotificationEvent.observe(this@ConnectTvActivity, Observer { platform ->
                val platformName = getString(platform.resNameId)
                val toastText = getString(R.string.app_will_be_available_soon, platformName)
                Toast.makeText(this@ConnectTvActivity, toastText, Toast.LENGTH_LONG).show()
            })
            openUrlEvent.observe(this@ConnectTvActivity, Observer { url ->
                BrowserUtils.openInBrowser(url, applicationContext)
            })
            cannotLinkTvErrorEvent.observe(this@ConnectTvActivity, Observer {
                Toast.makeText(this@ConnectTvActivity, R.string.error_link_tv, Toast.LENGTH_LONG).show()
            })
            finishEvent.observe(this@ConnectTvActivity, Observer { finish() })
            // navigateUp pops the scanner off the nav host's stack and returns to the previous
            // destination.
            closeQrScanner.observe(this@ConnectTvActivity, Observer {
                Navigation.findNavController(this@ConnectTvActivity, R.id.nav_host_connect_tv_fragment).navigateUp()
            })
            noInternetErrorEvent.observe(this@ConnectTvActivity, Observer {
                Toast.makeText(this@ConnectTvActivity, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow, drawn as a close icon, behaves like the back button. Returning true
            // marks the item as handled so the superclass does not process it too.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * finish() runs after MainActivity is started, so this screen does not stay on the back stack
     * behind it.
     */
    private fun startMainScreen() {
        MainActivity.startActivity(this)
        finish()
    }

    private fun isCameraPermissionGranted() =
            ContextCompat.checkSelfPermission(baseContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * The permission is checked again here instead of reading grantResults. A request that ends
     * without granting the camera, including a cancelled one, falls through to the toast. Other
     * request codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CAMERA_PERMISSION -> {
                if (isCameraPermissionGranted()) {
                    Navigation.findNavController(this@ConnectTvActivity, R.id.nav_host_connect_tv_fragment)
                            .navigate(R.id.action_connectTvFragment_to_scanQrCodeFragment)
                } else {
                    Toast.makeText(this, R.string.required_camera_permission, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        private const val KEY_START_FROM_OUTSIDE = "KEY_START_FROM_OUTSIDE"
        /**
         * This code must match the one passed to requestPermissions, or the callback will not
         * recognise the result.
         */
        private const val REQUEST_CAMERA_PERMISSION = 10099

        fun startActivity(context: Context) =
                context.startActivity(Intent(context, ConnectTvActivity::class.java))

        /**
         * Identical to startActivity except that it puts KEY_START_FROM_OUTSIDE as true, which
         * onCreate forwards to the view model.
         */
        fun startActivityOutside(context: Context) =
                context.startActivity(Intent(context, ConnectTvActivity::class.java).apply { putExtra(KEY_START_FROM_OUTSIDE, true) })
    }
}
