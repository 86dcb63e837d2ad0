/*
 * Turns each ExoPlayer state change into a call to one overridable hook per state and logs the
 * state label together with playWhenReady. Subclasses override only the hooks they need, because
 * every hook has an empty default body. A state code outside the four known ones is logged as
 * unknown and calls no hook.
 */
package com.rallelio.workout.ui.workout

import android.util.Log

import com.google.android.exoplayer2.Player

open class PlaybackStateListener : Player.EventListener {

    /**
     * The matching hook runs before the log line, so a hook that throws prevents the log entry.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        val stateString: String
        when (playbackState) {
            Player.STATE_IDLE -> {
                stateString = "ExoPlayer.STATE_IDLE      -"
                onPlaybackStateIdle()
            }
            Player.STATE_BUFFERING -> {
                stateString = "ExoPlayer.STATE_BUFFERING -"
                onPlaybackStateBuffering()
            }
            Player.STATE_READY -> {
                stateString = "ExoPlayer.STATE_READY     -"
                onPlaybackStateReady()
            }
            Player.STATE_ENDED -> {
                stateString = "ExoPlayer.STATE_ENDED     -"
                onPlaybackStateEnded()
            }
            else -> stateString = "UNKNOWN_STATE             -"
        }
        Log.d("PlaybackStateListener", "changed state to $stateString playWhenReady: $playWhenReady")
    }

    /**
     * An empty default body keeps an override optional, so a subclass reacting only to STATE_ENDED
     * overrides just onPlaybackStateEnded.
     */
    open fun onPlaybackStateIdle() {

    }

    open fun onPlaybackStateBuffering() {

    }

    open fun onPlaybackStateReady() {

    }

    open fun onPlaybackStateEnded() {

    }
}
