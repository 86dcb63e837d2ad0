/*
 * Checks that the settings and profile screens write through to the fake server and back into the
 * IUserProfile that Koin holds. withProfile signs in and posts Ann, aged 30, gender 2, 170 cm and
 * 80 kg straight through the network layer, then loads the profile, so each screen opens on known
 * values. The profile screen saves on a back press. Swapping the stored uid for an unknown token
 * makes the server refuse the save. The web and settings-row tests only inspect the views and
 * intents a screen produces, without opening the screens those intents name.
 */
package com.rallelio.workout.ui

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.rallelio.workout.AppTestBase
import com.rallelio.workout.R
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.request.UpdateUserProfileRequest
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.ui.settings.SettingsActivity
import com.rallelio.workout.ui.userprofile.UserProfileActivity
import com.rallelio.workout.ui.web.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ProfileSettingsTest : AppTestBase() {

    private fun withProfile(): String {
        val token = signIn()
        // Height and weight go as metric strings, which matches the metric system the settings
        // test expects to see selected.
        koin<IWorkoutNetwork>().updateProfile(token, UpdateUserProfileRequest("Ann", 30, 2, "170", "80"))
        // The profile is reloaded after the update so the screens open on the values just sent.
        loadProfile()
        return token
    }

    @Test
    fun unitsSwitchReachesTheServerAndTheProfile() {
        val user = server.user(withProfile())
        val screen = start<SettingsActivity>().get()
        // Metric shows as selected only once the profile has loaded, so the British click isn't
        // made on an unloaded screen.
        waitUntil { screen.findViewById<MaterialButton>(R.id.buttonMetricSystem).isChecked }
        screen.findViewById<MaterialButton>(R.id.buttonBritishSystem).performClick()

        waitUntil { !koin<IUserProfile>().isMetricSystem }
        assertEquals(2, user.system)
        // 80 kg × 2.2046 ≈ 176.4 lb, and 170 cm ≈ 66.9 in, which is shown as 5 feet 7 inches in
        // the form "5,7".
        assertEquals("176.4", koin<IUserProfile>().weight)
        assertEquals("5,7", koin<IUserProfile>().height)
    }

    @Test
    fun profileEditIsSavedAndReadBack() {
        val user = server.user(withProfile())
        val screen = start<UserProfileActivity>().get()
        val name = screen.findViewById<EditText>(R.id.nameEditText)
        // Waiting until both name and weight are filled means the loaded profile won't overwrite
        // the edits made next.
        waitUntil { name.text.toString() == "Ann" && screen.findViewById<EditText>(R.id.currentWeightEditText).text.isNotEmpty() }
        name.setText("Anna")
        screen.findViewById<EditText>(R.id.ageEditText).setText("31")
        screen.findViewById<MaterialButton>(R.id.btnIllnessDiabetes).performClick()

        // A save the server refuses says so and stops loading; the screen stays.
        val token = koin<IPrefs>().uid
        // The server knows no user by this token, so the save is refused.
        koin<IPrefs>().uid = "unknown"
        screen.onBackPressed()
        waitUntil { lastToast() == app.getString(R.string.error) }
        // After the failure the loading bar goes back to INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.pbLoading).visibility)
        assertFalse(screen.isFinishing)

        // With the real token restored, the same back press now saves and closes the screen.
        koin<IPrefs>().uid = token
        screen.onBackPressed()
        waitUntil { screen.isFinishing }
        assertEquals("Anna", user.name)
        assertEquals(31, user.age)
        // Diabetes is stored as illness code 3, as in onboarding.
        assertEquals(listOf(3), user.illnesses)
    }

    @Test
    fun ageUnderSixteenIsRefused() {
        val user = server.user(withProfile())
        val screen = start<UserProfileActivity>().get()
        // The age has to show the loaded 30 before it is replaced, or the load could write over
        // the 15.
        waitUntil { screen.findViewById<EditText>(R.id.ageEditText).text.toString() == "30" }
        screen.findViewById<EditText>(R.id.ageEditText).setText("15")
        screen.onBackPressed()

        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertFalse(screen.isFinishing)
        // The dialog holds the screen open, and the server still has age 30.
        assertEquals(30, user.age)
    }

    @Test
    fun webScreenLoadsTheUrlItIsGiven() {
        // The URL points at the fake server, so the load goes to a known address.
        val url = server.url + "terms"
        val intent = WebViewActivity.getStartUrlIntent(app, "Terms", url)
        val screen = start<WebViewActivity>(intent).get()

        assertEquals(url, shadowOf(screen.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals("Terms", screen.findViewById<Toolbar>(R.id.toolbarWebView).title)
        // This is checked right after start without waiting, while the loading bar is still shown.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.pbLoading).visibility)
    }

    @Test
    fun settingsRowsOpenTheirScreens() {
        withProfile()
        val screen = start<SettingsActivity>().get()
        // Each click is followed at once by reading the started intent, which pairs every row with
        // its own intent.
        screen.findViewById<View>(R.id.yourProfileLayout).performClick()
        assertEquals(UserProfileActivity::class.java.name, nextStarted(screen)!!.component!!.className)
        screen.findViewById<View>(R.id.privacyPolicyLayout).performClick()
        assertNotNull(nextStarted(screen)!!.getStringExtra(WebViewActivity.URL_PARAM))
        screen.findViewById<View>(R.id.notificationsLayout).performClick()
        // The notifications row opens the system settings for this app, which are named by
        // EXTRA_APP_PACKAGE.
        assertEquals(app.packageName, nextStarted(screen)!!.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE))
        screen.findViewById<View>(R.id.contactUsLayout).performClick()
        // The contact row starts ACTION_SENDTO, the Android action for sending a message to a
        // given address.
        assertEquals(Intent.ACTION_SENDTO, nextStarted(screen)!!.action)
    }
}
