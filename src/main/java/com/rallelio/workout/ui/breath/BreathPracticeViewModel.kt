/*
 * Drives the breath practice video screen. On creation it checks connectivity, asks the network to
 * start a practice for the stored user id, and emits the returned video URI. After that it turns
 * player callbacks and dialog answers into one-shot LiveEvents that the screen observes. The URI
 * is kept so it can be replayed on resume or restart.
 */
package com.rallelio.workout.ui.breath

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.utils.interfaces.INetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BreathPracticeViewModel(
    private val networkUtils: INetworkUtils,
    private val workoutNetwork: IWorkoutNetwork,
    private val prefs: IPrefs) : ViewModel() {

    /**
     * Stays null until the start request returns a practice, so resume and restart do nothing
     * before then or after a failed request.
     */
    private var videoUri: Uri? = null
    val playVideo = LiveEvent<Uri>()
    val playVideoFromStart = LiveEvent<Any>()
    val showNoInternetError = LiveEvent<Any>()
    val showError = LiveEvent<Any>()
    val finishScreen = LiveEvent<Any>()
    val showRestartDialog = LiveEvent<Any>()

    private var isVideoPlaying = false

    init {
        // Offline, no request is made; the error is raised before the screen closes. Both are
        // posted, so they reach the screen, which observes only after this runs.
        if (networkUtils.isConnected()) {
            viewModelScope.launch {
                // The request runs on the IO dispatcher, and the result comes back to the
                // launching coroutine before any event is set.
                val practice = withContext(Dispatchers.IO) { workoutNetwork.startBreathPractice(prefs.uid) }
                if (practice != null) {
                    videoUri = Uri.parse(practice.videoUrl)
                    videoUri?.let {
                        playVideo.postValue(it)
                    }
                } else {
                    // A null practice shows an error and closes the screen; no video event is
                    // sent.
                    showError.value = true
                    finishScreen()
                }
            }
        } else {
            showNoInternetError.postValue(true)
            finishScreen.postValue(true)
        }
    }

    fun onVideoStarted() {
        isVideoPlaying = true
    }

    fun onVideoStopped() {
        isVideoPlaying = false
    }

    /**
     * Reports the practice as finished in the background without waiting for the result, then asks
     * the user whether to restart.
     */
    fun onTracksChanged() {
        viewModelScope.launch(Dispatchers.IO) { workoutNetwork.finishBreathPractice(prefs.uid) }
        showRestartDialog.value = true
    }

    fun onPlayerError() {
        finishScreen.value = true
    }

    fun onUiForPlayerResumed() {
        // Re-emits the stored URI so the player reloads the video after the UI comes back.
        videoUri?.let {
            playVideo.postValue(it)
        }
    }

    fun onUIForPlayerStopped() {
        // no events needed
    }

    fun finishScreen() {
        finishScreen.value = true
    }

    fun restartAsked() {
        // Starts a new practice on the server in the background, but replays the already loaded
        // video rather than a newly returned URI.
        viewModelScope.launch(Dispatchers.IO) { workoutNetwork.startBreathPractice(prefs.uid) }
        if (videoUri != null) playVideoFromStart.value = true
    }

    fun finishAsked() {
        finishScreen()
    }
}
