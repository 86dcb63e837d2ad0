/*
 * Runs the workout flow across its screens. openWorkout signs in, starts the main screen, taps
 * start-now and opens the logic screen with the intent that tap started. Robolectric only records
 * started intents, so the helpers build each screen the workout asks for by hand. answer waits for
 * a showing dialog other than the last one answered, so dialogs that follow one another are
 * answered in turn. The started list keeps the controllers that background pauses and resumes
 * together, the main screen first.
 */
package com.rallelio.workout.ui

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.material.textfield.TextInputLayout
import com.rallelio.workout.AppTestBase
import com.rallelio.workout.R
import com.rallelio.workout.network.response.workout.WorkoutAction
import com.rallelio.workout.network.response.workout.WorkoutPayloadData
import com.rallelio.workout.ui.breath.BreathPracticeActivity
import com.rallelio.workout.ui.main.MainActivity
import com.rallelio.workout.ui.workout.WorkoutLogicActivity
import com.rallelio.workout.ui.workout.WorkoutLogicViewModel
import com.rallelio.workout.ui.workout.heartrate.HeartRateActivity
import com.rallelio.workout.ui.workout.training.WorkoutTrainingActivity
import com.rallelio.workout.ui.workout.training.WorkoutTrainingViewModel
import com.rallelio.workout.ui.workout.video.VideoScreenNextAction
import com.rallelio.workout.ui.workout.video.WorkoutVideoActivity
import com.rallelio.workout.ui.workout.video.WorkoutVideoViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class WorkoutTest : AppTestBase() {

    /**
     * This is compared by identity, so a dialog that is still showing after its answer isn't
     * answered twice.
     */
    private var lastDialog: Dialog? = null

    /**
     * Waits for the next dialog and taps one of its buttons.
     */
    private fun answer(button: Int) {
        // This waits for a dialog that is showing and isn't the one answered last.
        waitUntil { ShadowDialog.getLatestDialog().let { it != lastDialog && it?.isShowing == true } }
        lastDialog = ShadowDialog.getLatestDialog()
        (lastDialog as AlertDialog).getButton(button).performClick()
        waitUntil { true }
    }

    /** The screens a workout opens, the main screen first. */
    private val started = mutableListOf<ActivityController<*>>()

    private fun openWorkout(): Pair<String, WorkoutLogicActivity> {
        val token = signIn()
        // The main screen goes first in started, so the reversed pass stops the newest screen
        // first.
        val main = start<MainActivity>().also { started += it }.get()
        waitUntil { main.findViewById<View>(R.id.startTrainingSessionLayout).isShown }
        main.findViewById<View>(R.id.startNowButton).performClick()
        // The intent the start button fired is passed on, so the logic screen opens with the same
        // extras.
        return token to start<WorkoutLogicActivity>(nextStarted(main)).also { started += it }.get()
    }

    /** Starts the workout and opens the first exercise screen it asks for. */
    private fun openFirstExercise(logic: WorkoutLogicActivity): ActivityController<WorkoutTrainingActivity> {
        // The positive answer to the workout's first dialog starts the workout.
        answer(DialogInterface.BUTTON_POSITIVE)
        return openNext(logic, WorkoutTrainingActivity::class.java).also { started += it }
    }

    /** Waits for the next screen the workout asks for and opens it. */
    private fun <T : Activity> openNext(logic: WorkoutLogicActivity, type: Class<T>): ActivityController<T> {
        var next: Intent? = null
        // The also block keeps the intent the logic screen started, since waitUntil only reports
        // the condition.
        waitUntil { nextStarted(logic).also { next = it } != null }
        // setup takes the new screen through create, start and resume.
        return Robolectric.buildActivity(type, next).setup()
    }

    /**
     * Opens each screen the workout asks for, in turn, and lets its video play to the end; gives
     * the heart-rate screen the pulses.
     */
    private fun followWorkout(logic: WorkoutLogicActivity, vararg pulses: String): List<String> {
        // A request can come from any screen opened so far, not only the logic screen, so all of
        // them are polled.
        val screens = mutableListOf<Activity>(logic)
        val opened = mutableListOf<String>()
        while (true) {
            var next: Intent? = null
            // The loop ends when the logic screen finishes with no new request; otherwise the
            // first screen holding a started intent supplies it.
            waitUntil { logic.isFinishing || screens.firstNotNullOfOrNull { nextStarted(it) }.also { next = it } != null }
            // A null intent here means the logic screen finished, so the list of opened screens is
            // returned.
            val intent = next ?: return opened
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            opened += screen.javaClass.simpleName
            screens += screen
            // The heart-rate screen waits for input, not for a video, so every given pulse is
            // typed and submitted.
            if (screen is HeartRateActivity) {
                pulses.forEach {
                    screen.findViewById<EditText>(R.id.heartRateEditText).setText(it)
                    screen.findViewById<EditText>(R.id.heartRateEditText).onEditorAction(EditorInfo.IME_ACTION_DONE)
                }
            } else {
                // Eleven seconds of simulated time let the screen's video play to its end.
                passTime(Duration.ofSeconds(11))
            }
        }
    }

    @Test
    fun wholeWorkoutRunsToItsEnd() {
        val (token, logic) = openWorkout()
        answer(DialogInterface.BUTTON_POSITIVE)
        // Only one pulse, 20, is given, which is the value the server must end up with.
        val screens = followWorkout(logic, "20")

        val training = WorkoutTrainingActivity::class.java.simpleName
        val video = WorkoutVideoActivity::class.java.simpleName
        // Nine screens are expected, in this order, with one heart-rate screen fifth.
        assertEquals(
            listOf(training, video, training, video, HeartRateActivity::class.java.simpleName, video, training, video, video),
            screens
        )
        val user = server.user(token)
        assertEquals(20, user.pulse)
        // After the last screen, the server's state is back to SCHEDULED and a workout event was
        // logged.
        assertEquals("SCHEDULED", user.state)
        assertTrue(user.events.any { it.first == "workout" })
    }

    @Test
    fun outOfRangePulseIsRefused() {
        val (_, logic) = openWorkout()
        answer(DialogInterface.BUTTON_POSITIVE)
        val screens = mutableListOf<Activity>(logic)
        var heartRate: HeartRateActivity? = null
        while (heartRate == null) {
            var next: Intent? = null
            // This follows the same loop as followWorkout, but stops at the first heart-rate
            // screen instead of running to the end.
            waitUntil { screens.firstNotNullOfOrNull { nextStarted(it) }.also { next = it } != null }
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
            screens += screen
            if (screen is HeartRateActivity) heartRate = screen else passTime(Duration.ofSeconds(11))
        }
        // A pulse of 40 is refused with wrong_pulse_range on the field, and the screen stays open.
        heartRate.findViewById<EditText>(R.id.heartRateEditText).setText("40")
        heartRate.findViewById<EditText>(R.id.heartRateEditText).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(app.getString(R.string.wrong_pulse_range), heartRate.findViewById<TextInputLayout>(R.id.heartRateEditTextTextInput).error)
        assertTrue(!heartRate.isFinishing)
    }

    @Test
    fun quitLeavesTheWorkout() {
        val (token, logic) = openWorkout()
        val training = openFirstExercise(logic).get()
        // The first exercise's name has to show before back is pressed, so the screen has loaded.
        waitUntil { "Bodyweight squats" in shownTexts(training) }

        training.onBackPressed()
        // The negative button of the quit dialog leaves the workout, which sets the server state
        // back to SCHEDULED.
        answer(DialogInterface.BUTTON_NEGATIVE)
        waitUntil { logic.isFinishing }
        assertEquals("SCHEDULED", server.user(token).state)
    }

    @Test
    fun musicFollowsThePausesAndTheBackground() {
        // Android creates the providers the manifest declares as the process starts; Robolectric doesn't.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            // Each provider is created with its declared info, as the process would create it at
            // start.
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        val (_, logic) = openWorkout()
        val training = openFirstExercise(logic).get()
        // Asking with the logic screen returns the view model scoped to it, the one that owns the
        // music.
        val viewModel = ViewModelProvider(logic).get(WorkoutLogicViewModel::class.java)
        // audioPlayer is private, so it is read by reflection with access checks off.
        val player = WorkoutLogicViewModel::class.java.getDeclaredField("audioPlayer")
            .apply { isAccessible = true }.get(viewModel) as SimpleExoPlayer
        passTime(Duration.ofSeconds(1))
        // Stops every screen newest first, checks that the music is paused, then restarts them
        // oldest first.
        val background = {
            started.reversed().forEach { it.pause().stop() }
            passTime(Duration.ofSeconds(1))
            assertFalse(player.playWhenReady)
            started.forEach { it.restart().resume() }
            waitUntil { true }
        }

        // A tap pauses the video and the music, which stays paused through the background.
        training.findViewById<View>(R.id.fullScreenOverlay).performClick()
        waitUntil { !player.playWhenReady }
        background()
        // A tap pause survives the trip to the background and back.
        assertFalse(player.playWhenReady)
        training.findViewById<View>(R.id.fullScreenOverlay).performClick()
        waitUntil { player.playWhenReady }

        // The quit dialog pauses the music; going on plays it again.
        training.onBackPressed()
        waitUntil { !player.playWhenReady }
        answer(DialogInterface.BUTTON_POSITIVE)
        waitUntil { player.playWhenReady }
        background()
        // Unlike the tap pause, music resumed by going on keeps playing after the background.
        assertTrue(player.playWhenReady)
    }

    @Test
    fun recreatedScreensGoOnWhereTheyWere() {
        val (_, logic) = openWorkout()
        val training = openFirstExercise(logic)
        // The timer's value must change after recreation, which shows the kept view model is still
        // ticking.
        val timer = recreateKeepsTheViewModel(training, WorkoutTrainingViewModel::class.java).timeLeftTimerValue
        val timeLeft = timer.value
        waitUntil { timer.value != timeLeft }

        // Eleven seconds end the exercise, so the logic screen asks for the video screen next.
        passTime(Duration.ofSeconds(11))
        recreateKeepsTheViewModel(openNext(logic, WorkoutVideoActivity::class.java), WorkoutVideoViewModel::class.java)
    }

    /**
     * Plays the screen's video for three seconds, recreates the screen as a rotation would, and
     * checks that the same view model and the video's position are kept.
     */
    private fun <T : ViewModel> recreateKeepsTheViewModel(screen: ActivityController<out FragmentActivity>, type: Class<T>): T {
        // The fragment is looked up on every call, because recreate replaces the fragment
        // instance.
        val fragment = { screen.get().supportFragmentManager.findFragmentById(R.id.container)!! }
        // The fragment's player is private and read by reflection, again through the current
        // fragment.
        val player = { fragment().javaClass.getDeclaredField("player").apply { isAccessible = true }.get(fragment()) as SimpleExoPlayer }
        passTime(Duration.ofSeconds(3))
        val viewModel = ViewModelProvider(fragment()).get(type)

        screen.recreate()
        waitUntil { true }
        // The same instance after recreate shows the fragment's view model store survived.
        assertSame(viewModel, ViewModelProvider(fragment()).get(type))
        // After three seconds of play the position must be at least 3000 ms, so playback didn't
        // restart from zero.
        assertTrue(player().currentPosition >= 3000)
        return viewModel
    }

    @Test
    fun videoScreenWithoutAVideoClosesAtOnce() {
        signIn()
        val main = start<MainActivity>().get()
        // A REST action with empty payload data gives the video screen nothing to play.
        WorkoutVideoActivity.startActivity(main, WorkoutAction("REST", null, WorkoutPayloadData()), VideoScreenNextAction.GO_NEXT_FROM_WORKOUT_LOGIC)
        val screen = start<WorkoutVideoActivity>(nextStarted(main)).get()
        waitUntil { screen.isFinishing }
    }

    @Test
    fun feelingWeakDelaysTheWorkout() {
        val (token, logic) = openWorkout()
        // Two negative answers and then a positive lead to the feeling-weak path, which closes the
        // workout.
        answer(DialogInterface.BUTTON_NEGATIVE)
        answer(DialogInterface.BUTTON_NEGATIVE)
        answer(DialogInterface.BUTTON_POSITIVE)
        waitUntil { logic.isFinishing }
        val user = server.user(token)
        assertEquals("SCHEDULED", user.state)
        // 7200 s is a two-hour delay before the workout.
        assertEquals(7200L, user.restSeconds)
    }

    @Test
    fun breathPracticeRestartsAndCloses() {
        val token = signIn()
        val screen = start<BreathPracticeActivity>().get()
        // The progress bar is gone once the practice has loaded.
        waitUntil { screen.findViewById<View>(R.id.progressBar).visibility == View.GONE }

        // After each eleven-second round a dialog asks whether to go again: positive restarts the
        // round, negative closes the screen.
        passTime(Duration.ofSeconds(11))
        answer(DialogInterface.BUTTON_POSITIVE)
        passTime(Duration.ofSeconds(11))
        answer(DialogInterface.BUTTON_NEGATIVE)

        waitUntil { screen.isFinishing }
        val user = server.user(token)
        // The two rounds give two sessions and two breath events on the server.
        waitUntil { user.breathSessions == 2 && user.events.count { it.first == "breath" } == 2 }
    }

    @Test
    fun offlineBreathPracticeSaysSoAndCloses() {
        signIn()
        goOffline()
        val screen = start<BreathPracticeActivity>().get()
        // Offline, the screen closes by itself and toasts no_internet_connection.
        waitUntil { screen.isFinishing }
        assertEquals(app.getString(R.string.no_internet_connection), lastToast())
    }
}
