/*
 * Drives the onboarding screen step by step with typed values and taps, then checks what the fake
 * server's user record holds after each step. startOnboarding signs in a user whose onboarding
 * isn't finished, opens the screen and stores it in the screen field that type, tap and onStep all
 * read, so it has to run first in every test. A step counts as submitted once onStep sees a view
 * from the next step. Age refusal is checked by the dialog it raises and by the server's age
 * staying unset.
 */
package com.rallelio.workout.ui

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.rallelio.workout.AppTestBase
import com.rallelio.workout.R
import com.rallelio.workout.ui.connecttv.ConnectTvActivity
import com.rallelio.workout.ui.onboarding.OnBoardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class OnboardingTest : AppTestBase() {

    private lateinit var screen: Activity

    private fun type(id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    private fun tap(id: Int) = screen.findViewById<MaterialButton>(id).performClick()

    /**
     * findViewById returns null until the step's layout exists, so this waits for the view to be
     * present, not for it to be visible.
     */
    private fun onStep(id: Int) = waitUntil { screen.findViewById<android.view.View>(id) != null }

    private fun startOnboarding(): String {
        val token = signIn(onboardingFinished = false)
        screen = start<OnBoardingActivity>().get()
        // The metric button only shows as checked once the screen has loaded, so nothing is typed
        // into a half-built first step.
        waitUntil { screen.findViewById<MaterialButton>(R.id.btnMetric).isChecked }
        return token
    }

    @Test
    fun metricStepsReachTheServerAndOpenConnectTv() {
        val user = server.user(startOnboarding())
        tap(R.id.btnFemale)
        type(R.id.ageEditText, "30")
        type(R.id.metricHeightEditText, "170")
        type(R.id.currentWeightEditText, "80")
        tap(R.id.nextButton)

        onStep(R.id.btnGoalWeight)
        assertEquals(30, user.age)
        // The female button is stored on the server as gender code 2.
        assertEquals(2, user.gender)
        assertEquals(170.0, user.heightCm!!, 0.01)
        // Each entry in weights is a pair whose second value is kilograms, and the last entry is
        // the one this step just sent.
        assertEquals(80.0, user.weights.last().second, 0.01)

        tap(R.id.btnGoalWeight)
        // A goal of 80 kg equals the current weight, so the field shows an error and the step
        // stays put; 72 then goes through.
        type(R.id.targetWeightEditText, "80")
        tap(R.id.nextButton)
        assertEquals(app.getString(R.string.weight_equals_error), screen.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.targetWeightTextInputLayout).error)
        type(R.id.targetWeightEditText, "72")
        tap(R.id.nextButton)

        onStep(R.id.btnTrainHoursThreeSix)
        // Goal type 1 comes from the goal-weight button; the deadline is only checked to be set,
        // not for its value.
        assertEquals(1, user.goal!!.type)
        assertEquals(72.0, user.goal!!.targetKg!!, 0.01)
        assertNotNull(user.goal!!.deadline)

        tap(R.id.btnIllnessDiabetes)
        tap(R.id.btnTrainHoursThreeSix)
        tap(R.id.nextButton)
        waitUntil { screen.isFinishing }
        // Diabetes is sent as illness code 3, and the three-to-six-hours button as 3 workout
        // hours.
        assertEquals(listOf(3), user.illnesses)
        assertEquals(3, user.workoutHours)
        assertTrue(user.onboardingFinished)
        assertEquals(ConnectTvActivity::class.java.name, nextStarted(screen)!!.component!!.className)
    }

    @Test
    fun britishStepOneSendsFeetAndInches() {
        val user = server.user(startOnboarding())
        tap(R.id.btnBritish)
        // The feet and inches fields only appear after the units switch, so the wait has to come
        // before typing into them.
        waitUntil { screen.findViewById<android.view.View>(R.id.britishHeightLayout).isShown }
        type(R.id.ageEditText, "40")
        type(R.id.feetEditText, "5")
        type(R.id.inchesEditText, "11")
        type(R.id.currentWeightEditText, "160")
        tap(R.id.nextButton)

        onStep(R.id.btnGoalWeight)
        assertEquals(2, user.system)
        // 5 ft 11 in is 71 in, and 71 × 2.54 = 180.34 cm; 160 lb × 0.4536 ≈ 72.57 kg, so both
        // values reach the server in metric.
        assertEquals(180.34, user.heightCm!!, 0.01)
        assertEquals(72.57, user.weights.last().second, 0.01)
    }

    @Test
    fun ageUnderSixteenIsRefused() {
        val user = server.user(startOnboarding())
        type(R.id.ageEditText, "15")
        type(R.id.metricHeightEditText, "170")
        type(R.id.currentWeightEditText, "80")
        tap(R.id.nextButton)
        // A 15-year-old is refused with a dialog rather than a field error.
        waitUntil { ShadowDialog.getLatestDialog() != null }

        assertTrue(ShadowDialog.getLatestDialog() is AlertDialog)
        // The age is still null, so nothing from the refused step reached the server.
        assertEquals(null, user.age)
    }
}
