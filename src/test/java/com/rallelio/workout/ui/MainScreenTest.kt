/*
 * Starts MainActivity and the about screen for a signed-in user and checks what the server's state
 * makes them show and open. This covers the card for each workout status, the weight bars, the
 * menu and home buttons, logging out, uploading an avatar, and moving to billing when the
 * subscription has expired. Server state is changed through IWorkoutNetwork or server.clock before
 * a new MainActivity is started, so each screen loads the new state. Started intents are read with
 * nextStarted and compared by class name.
 */
package com.rallelio.workout.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.github.mikephil.charting.charts.BarChart
import com.rallelio.workout.AppTestBase
import com.rallelio.workout.R
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.response.EventRequest
import com.rallelio.workout.network.response.WorkoutData
import com.rallelio.workout.logic.SendEvent
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.ui.about.AboutAppActivity
import com.rallelio.workout.ui.addweight.AddWeightActivity
import com.rallelio.workout.ui.breath.BreathPracticeActivity
import com.rallelio.workout.ui.weightstat.UserWeightDetailsActivity
import com.rallelio.workout.ui.auth.AuthActivity
import com.rallelio.workout.ui.billing.BillingActivity
import com.rallelio.workout.ui.challenges.ChallengesActivity
import com.rallelio.workout.ui.connecttv.ConnectTvActivity
import com.rallelio.workout.ui.main.MainActivity
import com.rallelio.workout.ui.settings.SettingsActivity
import com.rallelio.workout.ui.useractivity.UserActivityActivity
import com.rallelio.workout.ui.usergoals.edit.EditUserGoalsActivity
import com.rallelio.workout.ui.workout.WorkoutLogicActivity
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTestBase() {

    private val network get() = koin<IWorkoutNetwork>()

    /**
     * True only for VISIBLE; both GONE and INVISIBLE give false.
     */
    private fun visible(screen: Activity, id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun eachStatusShowsItsCard() {
        signIn()
        var screen = start<MainActivity>().get()
        // A fresh sign-in shows the start-training card.
        waitUntil { visible(screen, R.id.startTrainingSessionLayout) }

        val now = System.currentTimeMillis()
        // The clock is frozen so that the remaining rest time is exact.
        server.clock = { now }
        // DELAY_TRAINING sent at the frozen time gives a rest card whose time left reads 2 and 00.
        network.sendEvent(koin<IPrefs>().uid, EventRequest(SendEvent.DELAY_TRAINING))
        screen = start<MainActivity>().get()
        waitUntil { visible(screen, R.id.haveSomeRestLayout) }
        assertTrue(app.getString(R.string.time_left_pattern, "2", "00") in shownTexts(screen))
        server.clock = System::currentTimeMillis

        // Signing in again with onboarding unfinished gives the locked card.
        signIn(onboardingFinished = false)
        screen = start<MainActivity>().get()
        waitUntil { visible(screen, R.id.lockedStateLayout) }

        signIn()
        // After START_TRAINING, the start card shows and the screen also opens the workout
        // activity by itself. The wait keeps the first non-null started intent.
        network.sendEvent(koin<IPrefs>().uid, EventRequest(SendEvent.START_TRAINING))
        screen = start<MainActivity>().get()
        var opened: Intent? = null
        waitUntil { visible(screen, R.id.startTrainingSessionLayout) && nextStarted(screen).also { opened = it } != null }
        assertEquals(WorkoutLogicActivity::class.java.name, opened!!.component!!.className)
    }

    @Test
    fun weightBarsShowTheServersWeights() {
        val token = signIn()
        val now = System.currentTimeMillis()
        // The first weight is dated three days back, so the two weights fall on different days.
        server.clock = { now - TimeUnit.DAYS.toMillis(3) }
        network.updateWorkoutData(token, WorkoutData(weight = "82.4"))
        server.clock = System::currentTimeMillis
        network.updateWorkoutData(token, WorkoutData(weight = "81"))

        val screen = start<MainActivity>().get()
        val chart = screen.findViewById<BarChart>(R.id.chartWeight)
        waitUntil { chart.data != null }
        val bars = chart.data!!.dataSets[0].values
        // The bars hold the weights oldest first.
        assertEquals(listOf(82.4f, 81f), bars.map { it.y })
        // The last stack segment of the second bar carries the label, formatted with one decimal.
        assertEquals("81.0 kg", chart.data!!.valueFormatter!!.getBarStackedLabel(bars[1].yVals.last(), bars[1]))
    }

    @Test
    fun menuOpensEachScreen() {
        signIn()
        val screen = start<MainActivity>().get()
        mapOf(
            R.id.menuChallenges to ChallengesActivity::class.java, R.id.menuSettings to SettingsActivity::class.java,
            R.id.menuAbout to AboutAppActivity::class.java, R.id.menuConnectTv to ConnectTvActivity::class.java,
            R.id.menuUserActivity to UserActivityActivity::class.java, R.id.menuYourGoals to EditUserGoalsActivity::class.java
        ).forEach { (item, activity) ->
            shadowOf(screen).clickMenuItem(item)
            waitUntil { true }
            assertEquals(activity.name, nextStarted(screen)!!.component!!.className)
        }
    }

    @Test
    fun homeButtonsOpenTheirScreens() {
        signIn()
        val screen = start<MainActivity>().get()
        mapOf(
            R.id.addWeightButton to AddWeightActivity::class.java, R.id.weightDetailsButton to UserWeightDetailsActivity::class.java,
            R.id.setupGoalButton to EditUserGoalsActivity::class.java, R.id.breatheButton to BreathPracticeActivity::class.java
        ).forEach { (button, activity) ->
            screen.findViewById<View>(button).performClick()
            assertEquals(activity.name, nextStarted(screen)!!.component!!.className)
        }
    }

    @Test
    fun aboutScreenWritesToUs() {
        signIn()
        val screen = start<AboutAppActivity>().get()
        screen.findViewById<View>(R.id.contactUs).performClick()
        assertEquals(Intent.ACTION_SENDTO, nextStarted(screen)!!.action)
    }

    @Test
    fun logOutClearsTheUserAndOpensSignIn() {
        signIn()
        // The flag is set so the test can see logging out clear it.
        koin<IPrefs>().signedInByGoogle = true
        val screen = start<MainActivity>().get()
        shadowOf(screen).clickMenuItem(R.id.menuLogout)
        passTime(Duration.ofMillis(200))
        waitUntil { screen.isFinishing }

        assertEquals(AuthActivity::class.java.name, nextStarted(screen)!!.component!!.className)
        // Logging out leaves an empty uid and clears the signedInByGoogle flag.
        assertEquals("", koin<IPrefs>().uid)
        assertEquals(false, koin<IPrefs>().signedInByGoogle)
    }

    @Test
    fun avatarUploadComesBackAsTheProfilesAvatar() {
        val token = signIn()
        val screen = start<MainActivity>().get()
        screen.findViewById<View>(R.id.userProfileImage).performClick()
        // Tapping the avatar launches a content picker for a result.
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)

        val picture = Uri.parse("content://media/picture/1")
        val bytes = byteArrayOf(1, 2, 3, 4)
        // The content resolver answers the picture uri with these four bytes.
        shadowOf(app.contentResolver).registerInputStream(picture, ByteArrayInputStream(bytes))
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picture))

        waitUntil { koin<IUserProfile>().avatarUrl != null }
        // The avatar url points at the test server, and the server holds the same bytes that were
        // uploaded.
        assertTrue(koin<IUserProfile>().avatarUrl!!.startsWith(server.url))
        assertArrayEquals(bytes, server.user(token).avatar)
    }

    @Test
    fun expiredSubscriptionOpensBilling() {
        // For an unsubscribed user, MainActivity finishes and opens the paywall.
        signIn(subscribed = false)
        val screen = start<MainActivity>().get()
        waitUntil { screen.isFinishing }
        assertEquals(BillingActivity::class.java.name, nextStarted(screen)!!.component!!.className)
    }
}
