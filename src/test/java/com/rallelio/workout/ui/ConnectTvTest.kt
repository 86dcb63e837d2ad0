/*
 * Opens ConnectTvActivity from a plain activity and checks the store buttons, linking a TV by QR
 * code, the message for a refused camera, and closing from outside. connectTv signs in, calls the
 * start helper on a caller, and then starts the intent the caller launched, so the screen gets
 * whatever that helper put in it. scan grants the camera, opens the scanner fragment inside the
 * navigation host, and hands it a barcode result directly, so no camera is used.
 */
package com.rallelio.workout.ui

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.rallelio.workout.AppTestBase
import com.rallelio.workout.R
import com.rallelio.workout.ui.connecttv.ConnectTvActivity
import com.rallelio.workout.ui.connecttv.ScanQrCodeFragment
import com.rallelio.workout.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConnectTvTest : AppTestBase() {

    /**
     * outside selects startActivityOutside, which the last test shows makes the close button open
     * MainActivity.
     */
    private fun connectTv(outside: Boolean = false): ConnectTvActivity {
        signIn()
        val caller = start<android.app.Activity>().get()
        if (outside) ConnectTvActivity.startActivityOutside(caller) else ConnectTvActivity.startActivity(caller)
        // The intent launched by the caller is what starts the screen.
        return start<ConnectTvActivity>(nextStarted(caller)).get()
    }

    private fun scan(screen: ConnectTvActivity, code: String) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen.findViewById<View>(R.id.scanQrButton).performClick()
        // The scanner lives in the child fragment manager of the navigation host.
        val host = screen.supportFragmentManager.findFragmentById(R.id.nav_host_connect_tv_fragment)!!
        waitUntil { host.childFragmentManager.fragments.any { it is ScanQrCodeFragment } }
        val scanner = host.childFragmentManager.fragments.first { it is ScanQrCodeFragment } as ScanQrCodeFragment
        // Calling the callback directly delivers the code text as if the camera had read it.
        scanner.barcodeCallback.barcodeResult(BarcodeResult(Result(code, null, null, BarcodeFormat.QR_CODE), null))
    }

    @Test
    fun storeButtonsOpenTheUrlOrSayComingSoon() {
        val screen = connectTv()
        val url = "https://apps.example/tvos/workout"
        // A resolver for the store url lets the VIEW intent for that url be launched.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser)
        // The links come from the server in the background; until then the button says "coming soon".
        waitUntil {
            // The click is repeated until an activity starts, because before the links arrive it
            // only shows a toast.
            screen.findViewById<View>(R.id.appleTvButton).performClick()
            shadowOf(app).peekNextStartedActivity() != null
        }
        assertEquals(Uri.parse(url), shadowOf(app).nextStartedActivity.data)

        screen.findViewById<View>(R.id.rokuTvButton).performClick()
        // This button has no link, so it shows the coming-soon toast with the button's own name.
        assertEquals(app.getString(R.string.app_will_be_available_soon, app.getString(R.string.roku_tv)), lastToast())
    }

    @Test
    fun scannedCodeLinksTheTvAndOneWithoutDeviceIsRefused() {
        val screen = connectTv()
        // The device query parameter names the TV to link to the user.
        scan(screen, "https://tv.example/link?device=tv-42")
        waitUntil { screen.isFinishing }
        // The user is looked up by the uid stored in prefs.
        assertEquals(listOf("tv-42"), server.user(koin<com.rallelio.workout.prefs.IPrefs>().uid).tvs)

        val again = connectTv()
        // A code without a device parameter is refused with the link error toast.
        scan(again, "https://tv.example/link")
        waitUntil { lastToast() == app.getString(R.string.error_link_tv) }
    }

    @Test
    fun refusedCameraSaysItIsNeeded() {
        val screen = connectTv()
        screen.findViewById<View>(R.id.scanQrButton).performClick()
        // The result goes straight to the activity with -1 for the camera, which is the value
        // Android uses for a denied permission.
        screen.onRequestPermissionsResult(10099, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertEquals(app.getString(R.string.required_camera_permission), lastToast())
    }

    @Test
    fun closeFromOutsideOpensTheMainScreen() {
        val screen = connectTv(outside = true)
        screen.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(screen.isFinishing)
        // Closing a screen that was opened from outside also starts MainActivity.
        assertEquals(MainActivity::class.java.name, nextStarted(screen)!!.component!!.className)
    }
}
