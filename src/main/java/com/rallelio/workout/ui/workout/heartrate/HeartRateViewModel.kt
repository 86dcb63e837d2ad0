/*
 * Checks the entered heart rate and turns user choices into one-shot LiveEvent signals for the
 * fragment. Accepted values and quit requests are reported to IWorkoutLogic before the screen is
 * finished.
 */
package com.rallelio.workout.ui.workout.heartrate

import androidx.lifecycle.ViewModel

import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.logic.IWorkoutLogic
import com.rallelio.workout.network.response.workout.WorkoutAction

class HeartRateViewModel(private val action: WorkoutAction, private val workoutLogic: IWorkoutLogic) : ViewModel() {

    val finishScreen = LiveEvent<Any>()
    val startHeartRate = LiveEvent<WorkoutAction>()
    val showHeartRateRangeError: LiveEvent<Any> = LiveEvent()


    fun onHeartRateEntered(pulse: Int) {
        // Only values from 10 to 33 are accepted
        if (10 <= pulse && 33 >= pulse) {
            workoutLogic.heartRateCalculated(pulse)
            finishScreen.value = true
        } else {
            showHeartRateRangeError.value = true
        }

    }


    fun onCountAgainClick() {
        // startHeartRate is set before finishScreen, so the next activity is launched before this
        // one finishes.
        startHeartRate.value = action
        finishScreen.value = true
    }

    fun userRequestedQuit() {
        workoutLogic.userRequestedQuit()
        finishScreen.value = true

    }
}
