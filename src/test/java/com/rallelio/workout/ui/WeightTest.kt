/*
 * Tests the add-weight and weight-details screens against the fake server. Each test seeds the
 * data through the network layer and calls loadProfile before it opens any screen. addWeight opens
 * a new add-weight screen and waits for the field to show the stored weight. It then replaces the
 * text, submits it with the keyboard's done action, and returns the screen so the test can check
 * whether it closed, showed an error or raised a dialog.
 */
package com.rallelio.workout.ui

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.rallelio.workout.AppTestBase
import com.rallelio.workout.R
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.request.UpdateUserProfileRequest
import com.rallelio.workout.network.response.GoalNetw
import com.rallelio.workout.network.response.WorkoutData
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.ui.addweight.AddWeightActivity
import com.rallelio.workout.ui.weightstat.UserWeightDetailsActivity
import com.rallelio.workout.utils.TimeUtils
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class WeightTest : AppTestBase() {

    /**
     * This is a getter, so each use fetches the network from Koin again.
     */
    private val network get() = koin<IWorkoutNetwork>()

    private fun addWeight(text: String): AddWeightActivity {
        val screen = start<AddWeightActivity>().get()
        val field = screen.findViewById<EditText>(R.id.currentWeightEditText)
        // The field is prefilled with the stored weight once loaded; writing before that could be
        // overwritten.
        waitUntil { field.text.isNotEmpty() }
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        return screen
    }

    @Test
    fun weightIsSavedAndOutOfRangeRefused() {
        val token = signIn()
        network.updateWorkoutData(token, WorkoutData(weight = "80"))
        loadProfile()

        // 151 kg is outside the range the screen accepts, so the field shows incorrect_value and
        // nothing is sent.
        val refused = addWeight("151")
        assertEquals(app.getString(R.string.incorrect_value), refused.findViewById<TextInputLayout>(R.id.weightTextInputLayout).error)

        val saved = addWeight("79.5")
        waitUntil { saved.isFinishing }
        // The last weight pair on the server holds the new 79.5 kg.
        assertEquals(79.5, server.user(token).weights.last().second, 0.001)

        // A weight the server doesn't take is reported, and the screen stays.
        koin<IPrefs>().uid = "unknown"
        // The refused save leaves this screen open with an error toast.
        val failed = addWeight("79")
        waitUntil { lastToast() == app.getString(R.string.error) }
        assertTrue(!failed.isFinishing)
    }

    @Test
    fun weightReachingTheGoalOffersANewGoal() {
        val token = signIn()
        // The arguments are current weight 80, no second value, and a goal of type 1 with a target
        // of 75 kg by 2030-01-01.
        network.updateWorkoutData(token, WorkoutData("80", null, GoalNetw(1, "75", "2030-01-01")))
        loadProfile()

        addWeight("74.8")
        // 74.8 kg is below the 75 kg target, so a dialog offers a new goal.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The reached goal is cleared on the server.
        assertEquals(null, server.user(token).goal)
    }

    @Test
    fun detailsShowTheServersWeights() {
        val token = signIn()
        network.updateProfile(token, UpdateUserProfileRequest("Ann", 30, 2, "180", "81"))
        val now = System.currentTimeMillis()
        // The server's clock is set three days back, so the 83 kg reading is dated three days ago.
        server.clock = { now - TimeUnit.DAYS.toMillis(3) }
        network.updateWorkoutData(token, WorkoutData("83", null, GoalNetw(1, "75", "2030-01-01")))
        // The clock is reset so the 81 kg reading is dated now.
        server.clock = System::currentTimeMillis
        network.updateWorkoutData(token, WorkoutData(weight = "81"))
        loadProfile()

        val screen = start<UserWeightDetailsActivity>().get()
        waitUntil { shownTexts(screen).contains(app.getString(R.string.your_weight_is_kg, "81")) }
        assertTrue(app.getString(R.string.your_target_weight_is_kg, "75") in shownTexts(screen))
        // 81 kg / 1.8² = 81 / 3.24 = 25.0, using the 180 cm height sent above.
        assertTrue(app.getString(R.string.bwi, "25.0") in shownTexts(screen))

        screen.findViewById<MaterialButton>(R.id.btnWeek).performClick()
        val week = screen.findViewById<LineChart>(R.id.lineChartWeek)
        waitUntil { week.data != null }
        // Today's 81 kg sits at x 7 and the reading from three days earlier at x 4, so x counts
        // days ending at today.
        assertEquals(listOf(4f to 83f, 7f to 81f), week.data!!.dataSets[0].values.map { it.x to it.y })
        // The label at x 7 is today's date in the week chart's format.
        assertEquals(TimeUtils.LINE_CHART_WEEK_DATE_FORMAT.format(Date()), week.xAxis.label(7f))
        assertEquals("75 kg", week.axisLeft.label(75f))
        // The 75 kg target is drawn as the first limit line, and left-axis values are labelled in
        // kg.
        assertEquals(75f, week.axisLeft.limitLines[0].limit)
    }
}
