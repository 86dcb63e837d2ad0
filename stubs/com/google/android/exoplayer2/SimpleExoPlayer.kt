// Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer:exoplayer), whose 2.11 line is not
// served here and whose renderers need the device's media codecs. It plays no media: once
// prepared it reports READY, and while playWhenReady is set its position follows the main
// looper's clock to the end of the media, where it reports ENDED, or, for a looping source,
// starts again and reports a period transition. Only the members the app calls.
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource

class ExoPlaybackException(message: String) : Exception(message)

interface Player {
    interface EventListener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = Unit
        fun onPlayerError(error: ExoPlaybackException) = Unit
        fun onPositionDiscontinuity(reason: Int) = Unit
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val DISCONTINUITY_REASON_PERIOD_TRANSITION = 0
    }
}

class SimpleExoPlayer private constructor() : Player {

    class Builder(context: Context) {
        fun build() = SimpleExoPlayer()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.EventListener>()
    private var source: MediaSource? = null
    private var state = Player.STATE_IDLE
    private var position = 0L
    private var playingSince = 0L
    private val onEnd = Runnable { reachEnd() }

    var volume = 1f

    /**
     * Every media plays this long: the stand-in reads no media.
     */
    val duration get() = if (source == null) 0L else MEDIA_DURATION_MS

    val currentWindowIndex = 0

    val currentPosition: Long
        get() = if (isAdvancing) position + SystemClock.uptimeMillis() - playingSince else position

    private val isAdvancing get() = playWhenReady && state == Player.STATE_READY

    var playWhenReady = false
        set(value) {
            if (value == field) return
            position = currentPosition
            field = value
            schedule()
            report()
        }

    fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Player.EventListener) {
        listeners.remove(listener)
    }

    fun prepare(mediaSource: MediaSource, resetPosition: Boolean, resetState: Boolean) {
        source = mediaSource
        if (resetPosition) position = 0
        setState(Player.STATE_BUFFERING)
        handler.post { if (source === mediaSource) setState(Player.STATE_READY) }
    }

    fun seekTo(positionMs: Long) = seekTo(0, positionMs)

    fun seekTo(windowIndex: Int, positionMs: Long) {
        position = positionMs.coerceIn(0, MEDIA_DURATION_MS)
        playingSince = SystemClock.uptimeMillis()
        if (state == Player.STATE_ENDED) setState(Player.STATE_READY) else schedule()
    }

    fun release() {
        handler.removeCallbacks(onEnd)
        listeners.clear()
        source = null
        state = Player.STATE_IDLE
    }

    private fun setState(newState: Int) {
        position = currentPosition
        state = newState
        schedule()
        report()
    }

    private fun report() = listeners.toList().forEach { it.onPlayerStateChanged(playWhenReady, state) }

    private fun schedule() {
        handler.removeCallbacks(onEnd)
        playingSince = SystemClock.uptimeMillis()
        if (isAdvancing) handler.postDelayed(onEnd, MEDIA_DURATION_MS - position)
    }

    private fun reachEnd() {
        if (source is LoopingMediaSource) {
            position = 0
            schedule()
            listeners.toList().forEach { it.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_PERIOD_TRANSITION) }
        } else {
            position = MEDIA_DURATION_MS
            setState(Player.STATE_ENDED)
        }
    }

    companion object {
        const val MEDIA_DURATION_MS = 10_000L
    }
}
