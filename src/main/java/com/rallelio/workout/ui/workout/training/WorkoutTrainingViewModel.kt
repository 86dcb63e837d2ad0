/*
 * Runs one timed exercise for the training screen. Construction reads the action's payload,
 * publishes its name, heart rate and video URI, and starts a background timer that counts from the
 * completed time towards the total time. The view reports player and lifecycle events as calls
 * that set the pause, buffering and playing flags. Each timer tick reads those flags and advances
 * only when nothing holds it back. Outcomes go to workoutLogic (done, quit, video error, audio
 * pause) and to finishScreen. The timer has to be stopped through onDestroyView or onCleared.
 */
package com.rallelio.workout.ui.workout.training

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.logic.IWorkoutLogic
import com.rallelio.workout.network.response.workout.WorkoutAction
import com.rallelio.workout.projectmodel.TimerValue
import com.rallelio.workout.utils.L
import java.util.Timer
import java.util.TimerTask

class WorkoutTrainingViewModel(private val workoutAction: WorkoutAction,
                               private val workoutLogic: IWorkoutLogic) : ViewModel() {

    private val _timeLeftTimerValue = MutableLiveData<TimerValue>()
    val timeLeftTimerValue : LiveData<TimerValue> = _timeLeftTimerValue

    /**
     * Posted true on ticks while the video plays, and again when the action finishes.
     */
    private val _exerciseTimerValue = MutableLiveData<Boolean>()
    val exerciseTimerValue : LiveData<Boolean> = _exerciseTimerValue

    private val _exerciseNameValue = MutableLiveData<String>()
    val exerciseNameValue : LiveData<String> = _exerciseNameValue

    private val _heartRateValue = MutableLiveData<Long>()
    val heartRateValue : LiveData<Long> = _heartRateValue

    val isMuted: LiveData<Boolean> get() = workoutLogic.isAudioMuted
    val playVideo = MutableLiveData<Uri>()
    val showNoInternetError = LiveEvent<Any>()
    val finishScreen = LiveEvent<Any>()
    val showProgress = LiveEvent<Boolean>()

    private var timer: Timer? = null
    private var currTimerMillisValue: Long = 0L
    /**
     * Serves both as the tick interval and as the number of milliseconds added per tick.
     */
    private var timerPeriod : Long = 100 // ms
    private var videoUri: Uri? = null

    private var isVideoPausedByDialog: Boolean = false
    private var isVideoPausedByUser: Boolean = false
    private var isVideoBuffering: Boolean = false
    private var isVideoPlaying: Boolean = false
    private var isViewPaused: Boolean = false

    val pausePlaying = LiveEvent<Boolean>()

    init {
        timerPeriod = 100L

        val payload = workoutAction.payload
        if (payload == null) {
            // Without a payload there is nothing to show, so the action is reported done and the
            // screen closes at once.
            finishScreen()
        } else {
            _exerciseNameValue.postValue(payload.fullName)
            _heartRateValue.postValue(payload.avgHeartRate)

            if (payload.videoUrl != null) {
                videoUri = Uri.parse(payload.videoUrl!!)
                if (videoUri != null) {
                    playVideo.postValue(videoUri)
                }
            }

            val totalTime = payload.totalTime
            val completedTime = payload.completedTime
            if (totalTime != null && completedTime != null) {
                // The payload times are multiplied by 1000 into milliseconds. With totalTime 30
                // and completedTime 10, counting starts at 10000 ms, and the first tick posts
                // 19900 ms left out of 30000.
                startNewTrainingTimer(totalTime * 1000, completedTime * 1000)
            }
        }
    }

    fun muteAudioChanged(isChecked: Boolean) {
        workoutLogic.setAudioMuted(isChecked)
    }

    fun canPlayVideo(): Boolean {
        return !isVideoPausedByUser && !isVideoPausedByDialog
    }

    /**
     * Reposts the stored URI so that a player view rebuilt after a stop receives the video again.
     */
    fun onUiForPlayerResumed() {
        videoUri?.let {
            playVideo.postValue(it)
        }
    }

    fun onUIForPlayerStopped() {
    }

    fun handleOnBackPressed() {
        // The dialog pause also freezes the timer, because the tick returns early while this flag
        // is set.
        isVideoPausedByDialog = true
        workoutLogic.setAudioPaused(true)
    }

    fun onVideoBuffering() {
        isVideoBuffering = true
    }

    fun onVideoBufferedReady() {
        isVideoBuffering = false
    }

    fun onVideoStarted() {
        isVideoPlaying = true
    }

    fun onVideoStopped() {
        isVideoPlaying = false
        finishScreen()
    }

    fun onDismissQuitDialog() {
        // This does nothing until the video has started. Playback and audio resume only if the
        // user had not also paused, so a user pause outlasts the dialog.
        if (!isVideoPlaying) return
        if (isVideoPausedByDialog) {
            isVideoPausedByDialog = false
            if (!isVideoPausedByUser) {
                pausePlaying.value = false
                workoutLogic.setAudioPaused(false)
            }
        }
    }

    fun clickOnScreen() {
        if (!isVideoPlaying) return
        // Taps are ignored until the video has started. Each tap toggles the user pause, and the
        // audio pauses with the video.
        isVideoPausedByUser = !isVideoPausedByUser
        pausePlaying.value = isVideoPausedByUser
        workoutLogic.setAudioPaused(isVideoPausedByUser)
    }

    fun userRequestedQuit() {
        workoutLogic.userRequestedQuit()
        finishScreen.value = true
    }

    fun onPlayerError() {
        workoutLogic.onVideoError()
        finishScreen.value = true
    }

    /**
     * Unlike userRequestedQuit and onPlayerError, this path also reports onActionDone for the
     * action.
     */
    private fun finishScreen() {
        _exerciseTimerValue.postValue(true)
        workoutLogic.onActionDone(workoutAction)
        finishScreen.value = true
    }

    private fun startNewTrainingTimer(millisecondsTotal: Long, completedTimeMilliseconds: Long) {
        stopTimer()

        currTimerMillisValue = completedTimeMilliseconds

        timer = Timer("timer", false)
        // The task runs on the Timer's own thread, which is why every update uses postValue.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (isViewPaused) return
                if (isVideoPausedByDialog) return
                if (isVideoBuffering) return
                if (isVideoPausedByUser) return
                currTimerMillisValue = currTimerMillisValue.plus(timerPeriod)
                // When the count passes the total, only the timer stops and this screen is not
                // closed. With a total of 30000, the tick that reaches 30000 posts 0 left, and the
                // next tick (30100) stops the timer.
                if (currTimerMillisValue > millisecondsTotal) {
                    stopTimer()
                } else {
                    if (isVideoPlaying) {
                        _exerciseTimerValue.postValue(true)
                    }
                    _timeLeftTimerValue.postValue(TimerValue(millisecondsTotal, millisecondsTotal - currTimerMillisValue))
                }
            }
        }, 0L, timerPeriod)
    }

    /**
     * The timer is set to null after cancel, so a later stopTimer or startNewTrainingTimer finds
     * nothing left to cancel.
     */
    private fun stopTimer() {
        try {
            timer?.cancel()
        } catch (e: Throwable) {
            L.e("WorkoutViewModel", "cancel timer error", e)
        }
        timer = null
    }

    fun onViewResume() {
        isViewPaused = false
    }

    fun onViewPause() {
        // The timer keeps ticking, but each tick returns early until onViewResume.
        isViewPaused = true
    }

    fun onDestroyView() {
        // The timer stops with the screen, not only when the ViewModel is cleared.
        stopTimer()
    }

    override fun onCleared() {
        super.onCleared()
        stopTimer()
    }
}
