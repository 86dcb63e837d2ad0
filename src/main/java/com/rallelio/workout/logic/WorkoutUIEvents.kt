/*
 * Holds the one-shot LiveEvent channels that workout logic fires to open screens and dialogs,
 * report no internet and end an exercise; the screen events carry the WorkoutAction to show.
 */
package com.rallelio.workout.logic

import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.network.response.workout.WorkoutAction

/**
 * Every parameter defaults to a new LiveEvent, so callers may pass in any subset.
 */
class WorkoutUIEvents(
override val showAskHowUserFeeling: LiveEvent<Any> = LiveEvent(),
override val showGetWellDialog: LiveEvent<Any> = LiveEvent(),
override val showWorkoutExerciseScreen: LiveEvent<WorkoutAction> = LiveEvent(),
override val showWorkoutVideoScreen: LiveEvent<WorkoutAction> = LiveEvent(),
override val showHeartRateScreen: LiveEvent<WorkoutAction> = LiveEvent(),
override val showNoInternetError: LiveEvent<Any> = LiveEvent(),
override val showRecoverAndComeback: LiveEvent<WorkoutAction> = LiveEvent(),
override val finishExercise: LiveEvent<Any> = LiveEvent(),
override val showRestoreDialog: LiveEvent<Any> = LiveEvent()
) : IWorkoutUIEvents
