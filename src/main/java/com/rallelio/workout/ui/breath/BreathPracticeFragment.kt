/*
 * Plays a looping media stream full-screen with ExoPlayer, driven by LiveData events from the view
 * model. The view model pushes the URI to play, a rewind request, error toasts, a finish request
 * and a restart prompt. The fragment reports player lifecycle and playback state back through the
 * onUi/onVideo/onPlayerError/onTracksChanged calls. The player is built in onStart or onResume and
 * released in onStop or onPause, depending on whether the SDK level is above 23. Position and
 * window index are saved on release, so a rebuilt player resumes where the old one stopped.
 */
package com.rallelio.workout.ui.breath

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashChunkSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.rallelio.workout.R
import com.rallelio.workout.ui.workout.PlaybackStateListener

import org.koin.androidx.viewmodel.ext.android.viewModel

class BreathPracticeFragment : Fragment() {
    /**
     * Supplied by Koin's viewModel delegate, so it is scoped to this fragment and survives
     * configuration changes.
     */
    private val viewModel: BreathPracticeViewModel by viewModel()
    private var player: SimpleExoPlayer? = null
    /**
     * Playback position in milliseconds and window index saved by releasePlayer and restored by
     * initializePlayer and play; both start at 0, so the first playback begins at the start.
     */
    private var playbackPosition = 0L
    private var currentWindow = 0

    /**
     * Assigned only when initializePlayer creates a player, so releasePlayer, which runs only with
     * a non-null player, never reads it uninitialised.
     */
    private lateinit var playbackStateListener: PlaybackStateListener

    companion object {
        fun newInstance() = BreathPracticeFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_breath_practice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are tied to viewLifecycleOwner, so startVideo's requireView and the other
        // handlers only run while the view exists.
        viewModel.playVideo.observe(viewLifecycleOwner, Observer { startVideo(it) })
        viewModel.playVideoFromStart.observe(viewLifecycleOwner, Observer {
            // Rewinds to position 0 of the current window; does nothing when no player exists.
            player?.seekTo(0)
        })
        viewModel.showNoInternetError.observe(viewLifecycleOwner, Observer {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        })
        viewModel.showError.observe(viewLifecycleOwner, Observer {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
        })
        viewModel.finishScreen.observe(viewLifecycleOwner, Observer { activity?.finish() })
        viewModel.showRestartDialog.observe(viewLifecycleOwner, Observer { showRestartDialog() })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs hideSystemUI on every system UI visibility change, so bars the user reveals are
        // hidden again.
        activity?.window?.decorView?.setOnSystemUiVisibilityChangeListener {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        // With IMMERSIVE_STICKY, a swipe shows the bars only transiently before they hide again.
        activity?.window?.decorView?.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    private fun startVideo(uri: Uri) {
        requireView().findViewById<SimpleExoPlayerView>(R.id.videoView).requestFocus()
        // play does nothing unless initializePlayer has already created the player.
        play(uri)
    }

    public override fun onStart() {
        super.onStart()
        // On API 24+ the activity can stay visible while paused in multi-window mode, so the
        // player lives from onStart to onStop there; on 23 and below it lives from onResume to
        // onPause.
        if (Util.SDK_INT > 23) {
            initializePlayer()
            requireView().findViewById<SimpleExoPlayerView>(R.id.videoView)?.onResume()
            viewModel.onUiForPlayerResumed()
        }
    }

    public override fun onResume() {
        super.onResume()
        // The player == null check also covers API 24+ when onStart created no player, for example
        // because context was null.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer()
            requireView().findViewById<SimpleExoPlayerView>(R.id.videoView)?.onResume()
            viewModel.onUiForPlayerResumed()
        }
    }

    public override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= 23) {
            // The view model is told the player is stopping before releasePlayer saves the
            // position and drops the player.
            viewModel.onUIForPlayerStopped()
            requireView().findViewById<SimpleExoPlayerView>(R.id.videoView)?.onPause()
            releasePlayer()
        }
    }

    public override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            viewModel.onUIForPlayerStopped()
            requireView().findViewById<SimpleExoPlayerView>(R.id.videoView)?.onPause()
            releasePlayer()
        }
    }

    private fun initializePlayer() {
        // Without a context nothing is built, and the later player?. calls become no-ops.
        context?.let {
            // This guard makes repeated calls harmless, since only one player is kept at a time.
            if (player == null) {
                player = SimpleExoPlayer.Builder(it).build()
                requireView().findViewById<SimpleExoPlayerView>(R.id.videoView).player = player
                requireView().findViewById<SimpleExoPlayerView>(R.id.videoView).useController =
                    false
                // Restores the position saved by releasePlayer; on a new fragment this is window 0
                // at 0 ms.
                player?.seekTo(
                    currentWindow,
                    playbackPosition
                )
                playbackStateListener = object : PlaybackStateListener() {
                    override fun onPlaybackStateEnded() {
                        super.onPlaybackStateEnded()
                        viewModel.onVideoStopped()
                    }

                    override fun onPlaybackStateReady() {
                        super.onPlaybackStateReady()
                        // Reaching the ready state means media is buffered, so the loading spinner
                        // is hidden for good.
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                            View.GONE
                        viewModel.onVideoStarted()
                    }

                    override fun onPlayerError(error: ExoPlaybackException) {
                        super.onPlayerError(error)
                        viewModel.onPlayerError()
                    }

                    override fun onPositionDiscontinuity(reason: Int) {
                        super.onPositionDiscontinuity(reason)
                        // A period transition happens when playback moves into the next period,
                        // which includes the looping source wrapping around to its start.
                        if (reason == Player.DISCONTINUITY_REASON_PERIOD_TRANSITION) {
                            viewModel.onTracksChanged()
                        }
                    }
                }

                // Removed again in releasePlayer, so no callbacks reach the view model from a
                // released player.
                player?.addListener(playbackStateListener)
            }

        }
    }

    private fun showRestartDialog() {
        // The dialog cannot be cancelled, so the user must choose restart or finish.
        context?.run {
            AlertDialog.Builder(this, R.style.BaseDialogTheme)
                .setTitle(R.string.breath_practice_continue_title)
                .setMessage(R.string.breath_practice_continue_text)
                .setPositiveButton(R.string.restart) { _, _ ->
                    viewModel.restartAsked()
                }
                .setNegativeButton(R.string.no_thanks) { _, _ ->
                    viewModel.finishAsked()
                }
                .setCancelable(false)
                .create()
                .show()
        }
    }

    private fun play(uri: Uri) {
        context?.let {
            if (player == null) return
            val mediaSource = buildMediaSource(uri)
            // Prepares with position and state reset, then seeks straight back to the saved window
            // and position.
            player?.prepare(mediaSource, true, true)
            player?.seekTo(
                currentWindow,
                playbackPosition
            )
            // Playback starts by itself once enough is buffered.
            player?.playWhenReady = true
        }
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        // For an app_name of "Breath", the user agent is "Breath_player".
        val userAgent: String = getString(R.string.app_name) + "_player"
        // The last path segment is checked by substring in order, and the first match wins. For
        // example, "session.mp4" gives a progressive source, "session.m3u8" gives HLS, and a URI
        // with no path segment falls through to DASH.
        val audioSource: BaseMediaSource = when {
            uri.lastPathSegment?.contains("mp3") == true -> {
                ProgressiveMediaSource.Factory(DefaultHttpDataSourceFactory(userAgent))
                    .createMediaSource(uri)
            }
            uri.lastPathSegment?.contains("mp4") == true -> {
                ProgressiveMediaSource.Factory(DefaultHttpDataSourceFactory(userAgent))
                    .createMediaSource(uri)
            }
            uri.lastPathSegment?.contains("m3u8") == true -> {
                HlsMediaSource.Factory(DefaultHttpDataSourceFactory(userAgent))
                    .createMediaSource(uri)
            }
            else -> {
                val factory: DashChunkSource.Factory = DefaultDashChunkSource.Factory(
                    DefaultHttpDataSourceFactory(userAgent)
                )
                DashMediaSource.Factory(factory, DefaultHttpDataSourceFactory(userAgent))
                    .createMediaSource(uri)
            }
        }
        // A LoopingMediaSource built without a loop count repeats its child source without end.
        return LoopingMediaSource(audioSource)
    }

    private fun releasePlayer() {
        if (player != null) {
            // Saved before release so the next initializePlayer or play resumes at the same spot;
            // falls back to 0 if the reads yield null.
            playbackPosition = player?.currentPosition ?: 0
            currentWindow = player?.currentWindowIndex ?: 0
            player?.removeListener(playbackStateListener)
            player?.release()
            // Clearing the reference lets initializePlayer build a fresh player and makes play
            // return early until it does.
            player = null
        }
    }

}
