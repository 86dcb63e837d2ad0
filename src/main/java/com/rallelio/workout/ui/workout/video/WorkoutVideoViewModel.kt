/*
 * Drives the video step of one workout action: creation posts the payload's video Uri to
 * playVideo, and player callbacks or a quit end in finishScreen being emitted. finishScreen()
 * first acts on nextAction, either reporting the action done to workoutLogic or emitting the
 * action through openHeartRate, and only then emits finishScreen. The parsed Uri is kept so a
 * resumed UI can be given the same video again.
 */
package com.rallelio.workout.ui.workout.video

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.logic.IWorkoutLogic
import com.rallelio.workout.network.response.workout.WorkoutAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WorkoutVideoViewModel(
    private val action: WorkoutAction,
    private val nextAction: VideoScreenNextAction,
    private val workoutLogic: IWorkoutLogic
) : ViewModel() {
    val playVideo = LiveEvent<Uri>()
    val showNoInternetError = LiveEvent<Any>()
    val finishScreen = LiveEvent<Any>()
    val openHeartRate = LiveEvent<WorkoutAction>()
    private var videoUri: Uri? = null
    private var isVideoPlaying = false

    init {
        // Without a video URL the screen finishes as soon as it observes, and the next action runs.
        val payloadDataVideoUrl = action.payload?.videoUrl
        if (payloadDataVideoUrl != null) {
            videoUri = Uri.parse(payloadDataVideoUrl)
            videoUri?.let(playVideo::postValue)
        } else {
            viewModelScope.launch(Dispatchers.Main) { finishScreen() }
        }
    }

    fun onVideoStarted() {
        isVideoPlaying = true
    }

    fun onVideoStopped() {
        isVideoPlaying = false
        finishScreen()
    }

    /**
     * Emits finishScreen without calling finishScreen(), so nextAction is not carried out and
     * workoutLogic is not told the action is done.
     */
    fun onPlayerError() {
        finishScreen.value = true
    }

    fun onUIForPlayerStopped() {

    }

    fun onUiForPlayerResumed() {
        videoUri?.let(playVideo::postValue)
    }

    /**
     * workoutLogic is told of the quit instead of onActionDone, and no nextAction is carried out.
     */
    fun userRequestedQuit() {
        workoutLogic.userRequestedQuit()
        finishScreen.value = true
    }

    fun finishScreen() {
        if (nextAction == VideoScreenNextAction.GO_NEXT_FROM_WORKOUT_LOGIC) {
            workoutLogic.onActionDone(action)
        } else if (nextAction == VideoScreenNextAction.OPEN_HEART_RATE) {
            openHeartRate.value = action
        }

        finishScreen.value = true
    }
}
