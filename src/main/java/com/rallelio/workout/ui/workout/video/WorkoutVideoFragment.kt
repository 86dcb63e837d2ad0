/*
 * Plays one workout video with ExoPlayer and passes its playback events to WorkoutVideoViewModel,
 * which is built from the action and next-action stored in the fragment arguments. The view
 * model's playVideo stream supplies the Uri to play. Its other streams show a no-internet toast,
 * finish the activity or open the heart-rate screen. The player is created in onStart or onResume
 * and released in onStop or onPause, depending on the API level; the last position and window stay
 * in fields, so a rebuilt player seeks back to them. Pressing back pauses playback behind a quit
 * dialog, and dismissing that dialog resumes it.
 */
package com.rallelio.workout.ui.workout.video

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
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
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.rallelio.workout.R
import com.rallelio.workout.network.response.workout.WorkoutAction
import com.rallelio.workout.ui.workout.PlaybackStateListener
import com.rallelio.workout.ui.workout.heartrate.HeartRateActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class WorkoutVideoFragment : Fragment() {

    /**
     * Assigned in initializePlayer together with the player; releasePlayer only reads it while
     * player is non-null, so it is always set by then.
     */
    private lateinit var playbackStateListener: PlaybackStateListener

    /**
     * Koin hands the two fragment arguments to the view model as parameters; the !! throws if the
     * fragment was not created through newInstance.
     */
    private val viewModel: WorkoutVideoViewModel by viewModel {
        parametersOf(
            arguments!!.getSerializable(DATA_KEY) as WorkoutAction,
            arguments!!.getSerializable(NEXT_ACTION_KEY) as VideoScreenNextAction
        )
    }

    /**
     * Null whenever the player is released; playbackPosition and currentWindow hold the point that
     * the next player seeks to.
     */
    private var player: SimpleExoPlayer? = null
    private var playbackPosition: Long = 0
    private var currentWindow: Int = 0

    companion object {
        private const val DATA_KEY = "VIDEO_DATA_KEY"
        private const val NEXT_ACTION_KEY = "NEXT_ACTION_KEY"
        private const val POSITION_KEY = "POSITION_KEY"

        fun newInstance(
            action: WorkoutAction,
            nextAction: VideoScreenNextAction
        ): WorkoutVideoFragment {
            val fragment = WorkoutVideoFragment()
            val bundle = Bundle()
            bundle.putSerializable(DATA_KEY, action)
            bundle.putSerializable(NEXT_ACTION_KEY, nextAction)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_workout_video, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the live position while a player exists, and otherwise the position that
        // releasePlayer stored, because the player may already be released when state is saved.
        outState.putLong(POSITION_KEY, player?.currentPosition ?: playbackPosition)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated screen goes on from where its video was.
        savedInstanceState?.let { playbackPosition = it.getLong(POSITION_KEY) }

        // Registered against the view's lifecycle, so the callback is removed together with the
        // view.
        requireActivity().onBackPressedDispatcher.addCallback(
            this.viewLifecycleOwner,
            onBackPressedCallback
        )

        // Each Uri emitted here prepares the current player; play ignores it if no player exists
        // at that moment.
        viewModel.playVideo.observe(
            viewLifecycleOwner,
            Observer<Uri> { link ->
                startVideo(link)
            }
        )

        viewModel.showNoInternetError.observe(viewLifecycleOwner, Observer {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        })

        viewModel.finishScreen.observe(viewLifecycleOwner, Observer {
            activity?.finish()
        })

        viewModel.openHeartRate.observe(viewLifecycleOwner, Observer {
            openHeartRateScreen(it)
        })


    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Whenever the system shows the bars again, for example after a swipe, the hide flags are
        // set again.
        this.activity?.window?.decorView?.setOnSystemUiVisibilityChangeListener { _: Int -> hideSystemUI() }
    }

    private fun hideSystemUI() {
        this.activity
            ?.window
            ?.decorView
            ?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    /**
     * Does nothing when the fragment is detached and has no context.
     */
    private fun openHeartRateScreen(action: WorkoutAction) {
        context?.let {
            HeartRateActivity.startActivity(it, action)
        }
    }

    private fun startVideo(uri: Uri) {
        requireView().findViewById<SimpleExoPlayerView>(R.id.videoView).requestFocus()
        play(uri)
    }

    // Above API 23 the player lives from onStart to onStop, otherwise from onResume to onPause
    override fun onStart() {
        super.onStart()
        // Example: on API 28 the player is built here and onResume skips it; on API 23 this is
        // skipped and onResume builds it.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer()
            requireView().findViewById<SimpleExoPlayerView>(R.id.videoView)?.onResume()
            viewModel.onUiForPlayerResumed()
        }
    }

    override fun onResume() {
        super.onResume()
        // On newer APIs this only runs when onStart could not build a player, because player is
        // still null.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            initializePlayer()
            requireView().findViewById<SimpleExoPlayerView>(R.id.videoView)?.onResume()
            viewModel.onUiForPlayerResumed()
        }
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onStop for API 23 and older, so each start path is paired with a matching
        // release path.
        if (Util.SDK_INT <= Build.VERSION_CODES.M){
            viewModel.onUIForPlayerStopped()
            requireView().findViewById<SimpleExoPlayerView>(R.id.videoView)?.onPause()
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            viewModel.onUIForPlayerStopped()
            requireView().findViewById<SimpleExoPlayerView>(R.id.videoView)?.onPause()
            releasePlayer()
        }
    }

    private fun initializePlayer() {
        // Builds at most one player; a second call while a player exists does nothing.
        if (player == null && context != null) {
            player =
                SimpleExoPlayer.Builder(context!!).build()
            requireView().findViewById<SimpleExoPlayerView>(R.id.videoView).player = player
            requireView().findViewById<SimpleExoPlayerView>(R.id.videoView).useController = false
            // Restores the saved point; play seeks again after prepare, because prepare with
            // resetPosition true returns to the start.
            player?.seekTo(currentWindow, playbackPosition)
            playbackStateListener = object : PlaybackStateListener() {
                override fun onPlaybackStateEnded() {
                    super.onPlaybackStateEnded()
                    viewModel.onVideoStopped()
                }

                override fun onPlaybackStateReady() {
                    super.onPlaybackStateReady()
                    // The progress bar stays visible until the first time the player reports it is
                    // ready.
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    viewModel.onVideoStarted()
                }

                override fun onPlayerError(error: ExoPlaybackException) {
                    super.onPlayerError(error)
                    viewModel.onPlayerError()
                }
            }
            player?.addListener(playbackStateListener)
        }
    }

    /**
     * Playback pauses while the quit dialog is open.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            player?.playWhenReady = false
            showQuitDialog()
        }
    }

    private fun showQuitDialog() {
        context?.let {
            val alertDialog =
                AlertDialog.Builder(
                    it,
                    R.style.BaseDialogTheme
                )
            alertDialog.setTitle(R.string.quitTitle)
            alertDialog.setMessage(R.string.quitText)
            // Continue only closes the dialog; the dismiss listener is what resumes playback.
            alertDialog.setPositiveButton(R.string.continueBtnText) { _, _ -> }
            alertDialog.setNegativeButton(R.string.quitBtnText) { _, _ ->
                viewModel.userRequestedQuit()
            }
            // Runs after either button as well, so playback is also resumed after the user picks
            // quit.
            alertDialog.setOnDismissListener {
                player?.playWhenReady = true
            }
            alertDialog.create().show()
        }
    }

    private fun play(uri: Uri) {
        if (player == null || context == null) return
        val mediaSource = buildMediaSource(uri)
        // Both flags true: the position and the player state are reset for the new source.
        player?.prepare(mediaSource, true, true)
        player?.seekTo(currentWindow, playbackPosition)
        player?.playWhenReady = true
    }

    // Picks the media source type from the file name: progressive for mp3/mp4, HLS for m3u8, DASH otherwise
    private fun buildMediaSource(uri: Uri): MediaSource {
        val userAgent = getString(R.string.app_name) + "_player"
        return when {
            uri.lastPathSegment?.contains("mp3") == true || uri.lastPathSegment?.contains("mp4") == true -> {
                ProgressiveMediaSource.Factory(DefaultHttpDataSourceFactory(userAgent))
                    .createMediaSource(uri)
            }
            uri.lastPathSegment?.contains("m3u8") == true -> {
                HlsMediaSource.Factory(DefaultHttpDataSourceFactory(userAgent))
                    .createMediaSource(uri)
            }
            else -> {
                val dashChunkSourceFactory =
                    DefaultDashChunkSource.Factory(DefaultHttpDataSourceFactory("ua"))
                val manifestDataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
                DashMediaSource.Factory(dashChunkSourceFactory, manifestDataSourceFactory)
                    .createMediaSource(uri)
            }
        }
    }


    /**
     * Stores the position and window before release so the next initializePlayer and play resume
     * there. The listener is removed so no callbacks reach the view model afterwards. When no
     * player exists the call does nothing.
     */
    private fun releasePlayer() {
        if (player != null) {
            playbackPosition = player?.currentPosition ?: 0
            currentWindow = player?.currentWindowIndex ?: 0
            player?.removeListener(playbackStateListener)
            player?.release()
            player = null
        }
    }
}
