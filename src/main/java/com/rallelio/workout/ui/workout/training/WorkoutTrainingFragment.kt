/*
 * Plays one workout action as a full-screen video with an exercise progress bar, a time-left bar
 * and text, a heart-rate readout and a mute toggle. Taps, mute, exit, back and player events go to
 * the view model, and the view pieces are driven only by what its LiveData emits; playVideo
 * supplies the Uri, and pausePlaying, showProgress and finishScreen steer the rest. The fragment
 * owns a single ExoPlayer, built and released with the lifecycle: in onStart and onStop above API
 * 23, and in onResume and onPause at or below it. Position and window survive each release in
 * fields, so the next play seeks back to them.
 */
package com.rallelio.workout.ui.workout.training

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.rallelio.workout.R
import com.rallelio.workout.network.response.workout.WorkoutAction
import com.rallelio.workout.projectmodel.TimerValue
import com.rallelio.workout.ui.workout.PlaybackStateListener

import kotlinx.android.synthetic.main.fragment_workout_training.view.*

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class WorkoutTrainingFragment : Fragment() {

    /**
     * The action must already be in the arguments under ACTION_KEY, as newInstance puts it, or the
     * non-null assertion throws when the view model is first used; the action is handed to the
     * view model as a Koin parameter.
     */
    private val viewModel: WorkoutTrainingViewModel by viewModel { parametersOf(arguments!!.getSerializable(ACTION_KEY) as WorkoutAction) }

    /**
     * Where the next play seeks to, in milliseconds within the window at currentWindow; written by
     * releasePlayer and by restored instance state.
     */
    private var playbackPosition: Long = 0
    private var currentWindow: Int = 0

    /**
     * Length of the loaded media in milliseconds, narrowed to Int, set each time the player
     * reports ready.
     */
    private var duration = 0

    private var player: SimpleExoPlayer? = null

    /**
     * Assigned only together with a new player in initializePlayer, so releasePlayer never reaches
     * removeListener before it is set.
     */
    private lateinit var playbackStateListener : PlaybackStateListener

    companion object {
        const val ACTION_KEY = "ACTION_KEY"
        private const val POSITION_KEY = "POSITION_KEY"

        fun newInstance(action : WorkoutAction) : WorkoutTrainingFragment {
            val fragment = WorkoutTrainingFragment()
            val bundle = Bundle()
            bundle.putSerializable(ACTION_KEY, action)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Enabled from the start; registered with the view's lifecycle owner, so it goes away with the
     * view, and back opens the quit flow instead of leaving.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            onExit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_workout_training, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Falls back to the stored position when the player has already been released, as happens
        // once onStop or onPause has run.
        outState.putLong(POSITION_KEY, player?.currentPosition ?: playbackPosition)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated screen goes on from where its video was.
        savedInstanceState?.let { playbackPosition = it.getLong(POSITION_KEY) }

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedCallback)

        // Both bars start empty with a max of 0 until the player's ready state or the first timer
        // value gives them real maxima.
        requireView().progressBarExercise.secondaryProgress = 0
        requireView().progressBarTimeLeft.secondaryProgress = 0

        requireView().progressBarTimeLeft.max = 0
        requireView().progressBarExercise.max = 0

        requireView().fullScreenOverlay.setOnClickListener {
            viewModel.clickOnScreen()
        }

        viewModel.isMuted.observe(viewLifecycleOwner, Observer { isMuted ->
            requireView().muteMusicCheckBox.setOnCheckedChangeListener(null)
            requireView().muteMusicCheckBox.isChecked = isMuted
            requireView().muteMusicCheckBox.setOnCheckedChangeListener(onMuteCheckedChangeListener)
        })

        // Also attached here so taps reach the view model before isMuted has emitted anything.
        requireView().muteMusicCheckBox.setOnCheckedChangeListener(onMuteCheckedChangeListener)

        requireView().exitScreen.setOnClickListener {
            onExit()
        }

        viewModel.showNoInternetError.observe(viewLifecycleOwner, Observer {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        })

        // The emitted value is ignored; each timer tick only moves the exercise bar to the
        // player's current position.
        viewModel.exerciseTimerValue.observe(viewLifecycleOwner, Observer {
            updateExerciseProgress()
        })

        viewModel.exerciseNameValue.observe(viewLifecycleOwner, Observer {
            requireView().exerciseValueTextView.text = it
        })

        // Null and 0 both show the no_value text and hide the unit label.
        viewModel.heartRateValue.observe(viewLifecycleOwner, Observer { value ->
            if (value == null || value == 0L) {
                requireView().bpmValueTextView.text = getString(R.string.no_value)
                requireView().bpmTextView.visibility = View.GONE
            } else {
                requireView().bpmValueTextView.text = value.toString()
                requireView().bpmTextView.visibility = View.VISIBLE
            }
        })

        viewModel.finishScreen.observe(viewLifecycleOwner, Observer {
            activity?.finish()
        })

        viewModel.timeLeftTimerValue.observe(viewLifecycleOwner, Observer { timerData ->
            updateTimeLeft(timerData)
        })

        viewModel.playVideo.observe(viewLifecycleOwner, Observer { videoSource ->
            startVideo(videoSource)
        })

        viewModel.showProgress.observe(viewLifecycleOwner, Observer {
            if (it) showProgress() else hideProgress()
        })

        // True pauses the player and shows the play icon, false resumes it; with no player only
        // the icon changes.
        viewModel.pausePlaying.observe(viewLifecycleOwner, Observer {

            player?.let{player->
                player.playWhenReady = !it
            }

            if (it) requireView().playImage.visibility = View.VISIBLE
            else requireView().playImage.visibility = View.GONE
        })

    }

    /**
     * Playback is paused before the view model is told and the dialog shown, so the video stands
     * still while the user chooses.
     */
    fun onExit() {
        player?.let { player -> player.playWhenReady = false }
        viewModel.handleOnBackPressed()
        showQuitDialog()
    }


    private val onMuteCheckedChangeListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        viewModel.muteAudioChanged(isChecked)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val decorView = activity?.window?.decorView
        // Reapplies the immersive flags whenever the system UI visibility changes, for example
        // when a swipe brings the bars back.
        decorView?.setOnSystemUiVisibilityChangeListener {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        val decorView = activity?.window?.decorView
        decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    // Hide the nav bar and status bar
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * Continue has an empty handler, but any way of closing the dialog runs the dismiss listener,
     * so onDismissQuitDialog is called in every case, after userRequestedQuit when Quit is
     * pressed. Nothing is shown without a context.
     */
    private fun showQuitDialog() {

        context?.let { context ->
            val builder = AlertDialog.Builder(context, R.style.BaseDialogTheme)
            builder.setTitle(R.string.quitTitle)
            builder.setMessage(R.string.quitText)

            builder.setPositiveButton(R.string.continueBtnText) { _, _ -> }

            builder.setNegativeButton(R.string.quitBtnText) { _, _ ->
                viewModel.userRequestedQuit()
            }

            builder.setOnDismissListener {
                viewModel.onDismissQuitDialog()
            }

            val dialog = builder.create()
            dialog.show()
        }
    }

    private fun hideProgress() {
        requireView().progressBar.visibility = View.GONE
    }

    /**
     * The panel and video are hidden while loading; hideProgress removes only the spinner, and
     * startVideo is what makes them visible again.
     */
    private fun showProgress() {
        requireView().progressBar.visibility = View.VISIBLE
        requireView().panelLayout.visibility = View.INVISIBLE
        requireView().videoView.visibility = View.INVISIBLE
    }


    private fun startVideo(url: Uri) = requireView().run {

        progressBar.visibility = View.GONE
        panelLayout.visibility = View.VISIBLE
        videoView.visibility = View.VISIBLE

        videoView.requestFocus()
        play(url)
    }

    override fun onStart() {
        super.onStart()
        // Above API 23 the player lives from onStart to onStop, so it stays while the screen is
        // visible but not focused.
        if (Util.SDK_INT > 23) {
            initializePlayer()
            requireView().videoView?.onResume()
            viewModel.onUiForPlayerResumed()
        }
    }

    override fun onResume() {
        super.onResume()

        viewModel.onViewResume()

        // Besides API 23 and below, this also builds a player if none exists yet on newer APIs,
        // for example when onStart returned early without a context. When onStart already built
        // one, onUiForPlayerResumed is not called a second time.
        if (Util.SDK_INT <= 23 || player == null) {

            viewModel.onUiForPlayerResumed()

            initializePlayer()
            requireView().videoView?.onResume()
        }
    }

    override fun onPause() {
        super.onPause()

        viewModel.onViewPause()

        if (Util.SDK_INT <= 23) {

            viewModel.onUIForPlayerStopped()

            requireView().videoView?.onPause()
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {

            viewModel.onUIForPlayerStopped()

            requireView().videoView?.onPause()
            releasePlayer()
        }
    }

    private fun initializePlayer() {

        val context = context ?: return

        if (player == null) {
            player = SimpleExoPlayer.Builder(context).build()
            requireView().videoView.player = player
            requireView().videoView.useController = false

            playbackStateListener = object : PlaybackStateListener() {
                override fun onPlaybackStateEnded() {
                    super.onPlaybackStateEnded()
                    viewModel.onVideoStopped()
                }

                override fun onPlaybackStateReady() {
                    super.onPlaybackStateReady()

                    // 0 when the player field has been cleared; the same value becomes the
                    // exercise bar's max and secondary progress.
                    duration = player?.duration?.toInt() ?: 0

                    requireView().progressBarExercise.max = duration

                    requireView().progressBarExercise.secondaryProgress = duration

                    viewModel.onVideoStarted()
                    viewModel.onVideoBufferedReady()
                }

                override fun onPlayerError(error: ExoPlaybackException) {
                    super.onPlayerError(error)
                    viewModel.onPlayerError()
                }

                override fun onPlaybackStateBuffering() {
                    super.onPlaybackStateBuffering()
                    viewModel.onVideoBuffering()
                }
            }

            player?.addListener(playbackStateListener)
        }
    }

    fun play(uri: Uri) {
        context?.run {
            // The return leaves play itself, so a Uri that arrives while no player exists is
            // dropped.
            if (player == null) return

            val mediaSource = buildMediaSource(uri)

            // Preparing with position and state reset, then seeking, restores where the last
            // release stopped; for example, a release at 42000 ms in window 0 makes seekTo(0,
            // 42000) resume at 42 s.
            player?.prepare(mediaSource, true, true)

            player?.seekTo(currentWindow, playbackPosition)

            // Without the view model's consent the media is prepared and positioned but left
            // paused.
            if (viewModel.canPlayVideo()) {
                player?.playWhenReady = true
            }
        }
    }

    private fun updateExerciseProgress() {
        // Does nothing while no player exists.
        val position = player?.currentPosition ?: return
        requireView().progressBarExercise.progress = position.toInt()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A recreated screen keeps the view model and its running timer.
        if (activity?.isChangingConfigurations != true) viewModel.onDestroyView()
    }

    /**
     * TimerValue fields are in milliseconds. For total 90000 and time left 30500: timerSeconds is
     * 30, workedSeconds is 59500, so the bar shows 59500 of 90000 and the text reads 00:30. For
     * 3725000 left the text reads 1:02:05; whole days are dropped by the modulo 24.
     */
    private fun updateTimeLeft(timerValue : TimerValue) {
        val timerSeconds = timerValue.timeLeftValue / 1000

        val workedSeconds = (timerValue.totalValue - timerValue.timeLeftValue)

        requireView().progressBarTimeLeft.max = timerValue.totalValue.toInt()
        requireView().progressBarTimeLeft.secondaryProgress = timerValue.totalValue.toInt()

        requireView().progressBarTimeLeft.progress = workedSeconds.toInt()

        val seconds = timerSeconds % 60
        val minutes = (timerSeconds / 60) % 60
        val hours = (timerSeconds / 3600) % 24

        requireView().timeLeftValueTextView.text = if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, seconds) else
            String.format("%02d:%02d", minutes, seconds)
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        val userAgent = "${getString(R.string.app_name)}_player"
        // The format is chosen by a substring of the last path segment: "clip.mp4" or "song.mp3"
        // plays as progressive media, "index.m3u8" as HLS, and anything else, including a Uri
        // without a path segment, such as "manifest.mpd", as DASH. The mp3 and mp4 test comes
        // first.
        if (uri.lastPathSegment?.contains("mp3") == true || uri.lastPathSegment?.contains("mp4") == true) {
            return ProgressiveMediaSource.Factory(DefaultHttpDataSourceFactory(userAgent))
                .createMediaSource(uri)
        } else if (uri.lastPathSegment?.contains("m3u8") == true) {
            return HlsMediaSource.Factory(
                DefaultHttpDataSourceFactory(userAgent)
            )
                .createMediaSource(uri)
        } else {
            val dashChunkSourceFactory = DefaultDashChunkSource.Factory(
                DefaultHttpDataSourceFactory("ua")
            )
            val manifestDataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
            return DashMediaSource.Factory(dashChunkSourceFactory, manifestDataSourceFactory)
                .createMediaSource(uri)
        }
    }

    /**
     * Position and window are read before release so the next play can seek back to them, and the
     * listener is removed so the released player sends no more events to the view model. With no
     * player, this only clears the field.
     */
    private fun releasePlayer() {
        player?.let { exoPlayer ->
            playbackPosition = exoPlayer.currentPosition
            currentWindow = exoPlayer.currentWindowIndex
            exoPlayer.removeListener(playbackStateListener)
            exoPlayer.release()
        }
        player = null
    }
}
