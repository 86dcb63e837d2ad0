/*
 * Checks the goal screens against the test server. The view screen shows a goal set through the
 * network, and the edit screen saves a weight goal with a deadline, refuses a target equal to the
 * current weight, and asks before replacing an existing goal. Data is written with
 * updateWorkoutData, and loadProfile runs before the edit screen opens so that it starts from the
 * saved values. Results are read back from server.user(token).goal once the screen finishes.
 */
package com.rallelio.workout.ui

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout
import com.rallelio.workout.AppTestBase
import com.rallelio.workout.R
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.response.GoalNetw
import com.rallelio.workout.network.response.WorkoutData
import com.rallelio.workout.ui.usergoals.edit.EditUserGoalsActivity
import com.rallelio.workout.ui.usergoals.edit.EditUserGoalsFragment
import com.rallelio.workout.ui.usergoals.goal.UserGoalsActivity
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class GoalsTest : AppTestBase() {

    @Test
    fun goalScreenShowsTheServersGoal() {
        val token = signIn()
        // A goal of type 1 with a target of 75 and a deadline ten days ahead.
        koin<IWorkoutNetwork>().updateWorkoutData(token, WorkoutData("80", null, GoalNetw(1, "75", LocalDate.now().plusDays(10).toString())))

        val screen = start<UserGoalsActivity>().get()
        // The weight layout becomes visible once the goal has loaded.
        waitUntil { screen.findViewById<View>(R.id.goalWeightLayout).visibility == View.VISIBLE }
        val texts = shownTexts(screen)
        assertTrue(app.getString(R.string.initial_weight_kg, "80") in texts)
        assertTrue(app.getString(R.string.target_weight_kg, "75") in texts)
        // Only the end of the deadline text is checked, not the day count.
        assertTrue(texts.any { it.endsWith("days to the deadline") })
    }

    @Test
    fun weightGoalWithDeadlineIsSavedAndEqualWeightsRefused() {
        val token = signIn()
        koin<IWorkoutNetwork>().updateWorkoutData(token, WorkoutData(weight = "80"))
        loadProfile()
        val screen = start<EditUserGoalsActivity>().get()
        waitUntil { screen.findViewById<EditText>(R.id.currentWeightEditText).text.toString() == "80" }
        // Chooses the weight goal type before the target is entered.
        screen.findViewById<MaterialButton>(R.id.btnGoalWeight).performClick()

        screen.findViewById<EditText>(R.id.targetWeightEditText).setText("80")
        screen.findViewById<View>(R.id.setupGoalButton).performClick()
        // A target equal to the current 80 is refused, with the error shown on the target input.
        assertEquals(app.getString(R.string.weight_equals_error), screen.findViewById<TextInputLayout>(R.id.targetWeightTextInputLayout).error)

        screen.findViewById<EditText>(R.id.targetWeightEditText).setText("76.5")
        screen.findViewById<View>(R.id.setDeadlineLayout).performClick()
        val fragments = screen.supportFragmentManager.fragments.first { it is EditUserGoalsFragment }.parentFragmentManager
        waitUntil { fragments.fragments.any { it is MaterialDatePicker<*> } }
        val picker = fragments.fragments.first { it is MaterialDatePicker<*> } as MaterialDatePicker<*>
        // The picker is confirmed with its default selection, which the assertion below expects to
        // be tomorrow.
        picker.dialog!!.findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        screen.findViewById<View>(R.id.setupGoalButton).performClick()

        waitUntil { screen.isFinishing }
        val goal = server.user(token).goal!!
        assertEquals(1, goal.type)
        // The 76.5 target is saved in kilograms and compared within 0.001.
        assertEquals(76.5, goal.targetKg!!, 0.001)
        assertEquals(LocalDate.now().plusDays(1).toString(), goal.deadline)
    }

    @Test
    fun replacingAGoalAsksFirst() {
        val token = signIn()
        // An existing goal of type 3, which the screen shows by checking the power button.
        koin<IWorkoutNetwork>().updateWorkoutData(token, WorkoutData("80", null, GoalNetw(3)))
        loadProfile()
        val screen = start<EditUserGoalsActivity>().get()
        waitUntil { screen.findViewById<MaterialButton>(R.id.btnGoalPower).isChecked }
        // Saving a different goal type while one exists opens a confirmation dialog.
        screen.findViewById<MaterialButton>(R.id.btnGoalStayFit).performClick()
        screen.findViewById<View>(R.id.setupGoalButton).performClick()

        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { screen.isFinishing }
        // After the positive answer, the saved goal type is 2.
        assertEquals(2, server.user(token).goal!!.type)
    }
}
