/*
 * Each member is a LiveEvent, which hands a value to an observer once instead of replaying it as
 * plain LiveData does. Screen changes carry the WorkoutAction they show; the dialogs, errors and
 * finish carry only a signal.
 */
package com.rallelio.workout.logic

import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.network.response.workout.WorkoutAction

/**
 * The events WorkoutLogic sends to the workout screen that registered them.
 */
interface IWorkoutUIEvents {
    val showAskHowUserFeeling: LiveEvent<Any>
    val showGetWellDialog: LiveEvent<Any>
    val showWorkoutExerciseScreen: LiveEvent<WorkoutAction>
    val showWorkoutVideoScreen: LiveEvent<WorkoutAction>
    val showHeartRateScreen: LiveEvent<WorkoutAction>
    val showNoInternetError: LiveEvent<Any>
    val showRecoverAndComeback: LiveEvent<WorkoutAction>
    val finishExercise: LiveEvent<Any>
    val showRestoreDialog: LiveEvent<Any>
}
