/*
 * Two choices carried through intents and fragment arguments to the video view model.
 */
package com.rallelio.workout.ui.workout.video

enum class VideoScreenNextAction {
    OPEN_HEART_RATE,
    GO_NEXT_FROM_WORKOUT_LOGIC
}
