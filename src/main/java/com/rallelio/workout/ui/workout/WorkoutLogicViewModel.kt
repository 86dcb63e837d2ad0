package com.rallelio.workout.ui.workout

import android.content.Context
import android.net.Uri
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.R
import com.rallelio.workout.logic.IWorkoutLogic
import com.rallelio.workout.logic.IWorkoutStatus
import com.rallelio.workout.logic.WorkoutStatusType
import com.rallelio.workout.logic.WorkoutUIEvents
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.response.workout.WorkoutAction
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.utils.interfaces.IApplicationHelper
import com.rallelio.workout.utils.interfaces.INetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkoutLogicViewModel(
    val workoutLogic        : IWorkoutLogic,
    private val networkUtils: INetworkUtils,
    val network             : IWorkoutNetwork,
    val userProfile         : IUserProfile,
    val prefs               : IPrefs,
    private val applicationHelper   : IApplicationHelper,
    private val applicationContext  : Context

) : ViewModel() {

    // LiveEvents
    val finishScreen : LiveEvent<Any> = LiveEvent()

    // Workout UI Events call backs
    val workoutUIEvents = WorkoutUIEvents()

    // Audio player and current music in list
    private var audioPlayer  : SimpleExoPlayer?  = null
    var musicList    : List<String>?     = null

    // music volume control
    private val musicVolume = 0.15f

    // Workout did start
    private var workoutHasStarted = false


    private val workoutStatusObserver = object : Observer<IWorkoutStatus> {
        override fun onChanged(status: IWorkoutStatus?) {

            when (status!!.statusType) {

                WorkoutStatusType.NOT_INITIALIZED -> { }

                WorkoutStatusType.READY -> {

                    startWorkout()

                }

                WorkoutStatusType.IN_PROGRESS -> {

                    // IN_PROGRESS can arrive more than once for this ViewModel, including the
                    // current value re-sent on registration. The flag makes continueWorkout and
                    // music loading run only on the first arrival.
                    if (workoutHasStarted){

                    } else {

                        // Workout can be started now
                        workoutHasStarted = true

                        // Let's start exercising
                        workoutLogic.continueWorkout()

                        // Let's get music and start playing
                        loadMusicAndStartPlay()

                    }

                }

                WorkoutStatusType.SCHEDULED -> {

                    // The profile refresh runs asynchronously, and finishScreen fires right away
                    // without waiting for it.
                    updateUserProfile()
                    finishScreen()
                }

                WorkoutStatusType.LOCKED -> {

                    updateUserProfile()

                    finishScreen()

                }
                WorkoutStatusType.VIDEO_ERROR -> {
                    updateUserProfile()
                    finishScreen()
                }
            }

        }
    }

    private val mutedAudioObserver = object : Observer<Boolean> {
        override fun onChanged(b: Boolean?) {
            // Muting only zeroes the volume and keeps the track running. Unmuting restores the
            // fixed 0.15, i.e. 15% of full volume.
            if (b!!){
                audioPlayer?.volume = 0f
            } else {
                audioPlayer?.volume = musicVolume
            }

        }
    }

    private val pauseAudioObserver = object : Observer<Boolean> {
        override fun onChanged(b: Boolean?) {
            // True pauses playback and false resumes it. This observer and appForegroundObserver
            // write the same field, so the last value delivered decides.
            audioPlayer?.playWhenReady = !b!!
        }
    }

    private val appForegroundObserver = object : Observer<Boolean> {
        override fun onChanged(b: Boolean?) {
            // Pause music when app goes to background! Back in the foreground, music the user
            // paused stays paused.
            audioPlayer?.playWhenReady = b!! && workoutLogic.isAudioPaused.value != true
        }
    }


    /** entry point | mark screen visible, register UI events and set up the player */
    init {

        // Runs before canObserveData, so the logic knows the screen is visible and has the UI
        // events before any status is handled.
        workoutLogic.isScreenVisible = true

        workoutLogic.registerUIEvents(workoutUIEvents)

        initializePlayer()

    }

    fun getWellDialogClosed(){
        workoutLogic.updateStatus()
    }

    private fun updateUserProfile() {

        if (networkUtils.isConnected()) {

            // Launched in viewModelScope, so the request is cancelled when the ViewModel is
            // cleared. A null response leaves the profile unchanged.
            viewModelScope.launch {

                val data = withContext(Dispatchers.IO) { // Background thread. Disk or network

                    network.getWorkoutProfile(prefs.uid)

                }
                if (data != null) {
                    userProfile.updateProfile(data)
                }
            }
        }
    }


    /**
     * Observe app foreground state and workout status changes
     * and observe music mute / pause
     */
    fun canObserveData(){

        // observeForever has no lifecycle owner, so these observers stay attached until onFinish
        // removes them. Registering delivers any current value at once, so a status already READY
        // starts the workout here. Repeated calls re-add the same observer instances, which
        // LiveData ignores.
        applicationHelper.appInForeground.observeForever(appForegroundObserver)

        workoutLogic.isAudioMuted.observeForever(mutedAudioObserver)
        workoutLogic.isAudioPaused.observeForever(pauseAudioObserver)
        workoutLogic.status.observeForever(workoutStatusObserver)

    }

    // fires from workoutStatusObserver
    fun startWorkout() {
        workoutLogic.userStartWorkout()
    }


    /* Actions */

    fun userRestorePositive() {
        userAnsweredFeelFine()
    }

    fun userRestoreNegative() {
        workoutLogic.userFeelFaintOrDizzy()
    }

    fun userAnsweredFeelFaintOrDizzy() {
        workoutLogic.userAnsweredFeelFaintOrDizzy()
    }

    fun userAnsweredFeelFine() {
        workoutLogic.canStartWorkout()
        // If the music list was already loaded, this does not fetch or restart playback.
        loadMusicAndStartPlay()
    }

    fun recoverAndComebackHasFinished(workoutAction: WorkoutAction) {
        // WorkoutAction has finished
        workoutLogic.onActionDone(workoutAction)
    }


    /* Lifetime */

    private fun finishScreen() {
        // LiveEvent delivers this value to each observer only once, so a re-attached screen does
        // not finish again.
        finishScreen.value = true
    }

    override fun onCleared() {

        super.onCleared()

        // Stop playback and return resources.
        releasePlayer()

        // Mark workout screen as NOT foreground.
        workoutLogic.isScreenVisible = false

        // clean up
        onFinish()
    }

    /* Lifetime of the ViewModel */
    fun onFinish() {

        workoutLogic.status.removeObserver(workoutStatusObserver)

        workoutLogic.isAudioMuted.removeObserver(mutedAudioObserver)
        workoutLogic.isAudioPaused.removeObserver(pauseAudioObserver)

        // Remove app in foreground observer
        applicationHelper.appInForeground.removeObserver(appForegroundObserver)

        workoutLogic.unRegisterUIEvents(workoutUIEvents)
    }





//region Player

    /**
     * Releases streaming resources.
     */
    private fun releasePlayer() {

        if (audioPlayer != null){

            audioPlayer?.let { player ->

                player.release()

            }

            audioPlayer = null

        }
    }

    /**
     * Play media after load.
     */
    fun playMusic() {

        val mediaSource = buildAudioMediaSource()
        // With no buildable source nothing is prepared, yet playWhenReady is still set. Passing
        // false twice keeps the current position and state on prepare.
        if (mediaSource != null) audioPlayer?.prepare(mediaSource, false, false)
        audioPlayer?.playWhenReady = true

    }


    private fun loadMusicAndStartPlay(){

        if (networkUtils.isConnected()){

            // if musicList is already loaded then do not do it again..
            if (musicList.isNullOrEmpty()){

                viewModelScope.launch {

                    musicList = withContext(Dispatchers.IO) {

                        //1. get music
                        workoutLogic.getMusic()

                    }

                    // getMusic may return null or empty. Playback is then skipped, and the list
                    // stays empty, so the next call fetches again.
                    if (musicList != null && !musicList!!.isEmpty()){

                        playMusic()
                    }
                }
            }
        }
    }

    private fun initializePlayer() {

        // Guards against building a second player while one exists.
        if (audioPlayer == null) {

            audioPlayer = SimpleExoPlayer.Builder(applicationContext).build()

            // listener is only needed for error reports
            val playerListener = object : PlaybackStateListener() {

                override fun onPlayerError(error: ExoPlaybackException) {
                    super.onPlayerError(error)
                }
            }

            audioPlayer?.addListener(playerListener)

            // Sets the starting volume before any mute value is observed.
            audioPlayer?.volume = musicVolume

        }

    }



    /**
     * Builds a looping {@link MediaSource} from the URLs in the music list.
     *
     * Returns null when the music list is missing or empty.
     */
    private fun buildAudioMediaSource(): MediaSource? {

        if (musicList == null || musicList!!.isEmpty()) return null

        // create data source factory
        val dataSourceFactory = DefaultHttpDataSourceFactory(
            applicationContext.getString(R.string.app_name) + "_player"
        )
        val progressiveMediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)

        val sources = ArrayList<MediaSource>()

        // Prepare the music media sources
        createMediaSources(sources, progressiveMediaSourceFactory)

        val concatenatingSources = ConcatenatingMediaSource().apply {
            addMediaSources(sources)
        }

        // Without a loop count the concatenated list repeats without end. After the last track it
        // plays the first again.
        return LoopingMediaSource(concatenatingSources)

    }

    /**
     * Prepare the each Music Uri from the list as the media source and add it to the [MediaSource] list
     *
     * @param sources the current list of sources
     * @param factory factory to create media sources from a uri
     */
    private fun createMediaSources(sources: ArrayList<MediaSource>,
                                   factory: ProgressiveMediaSource.Factory) {

        for (media in musicList!!) {

            var musicUri : Uri? = null

            // Entries that fail to parse are dropped, so there can be fewer sources than list
            // entries.
            try{ musicUri = Uri.parse(media) } catch (e: Throwable){}

            if (musicUri != null){
                val mediaItem = factory.createMediaSource(musicUri)
                sources.add(mediaItem)
            }
        }
    }

//endregion

}
