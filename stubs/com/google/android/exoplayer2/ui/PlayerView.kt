// Stand-in for ExoPlayer 2.11's player views (exoplayer-ui), not served here. It renders
// nothing: a black surface where the video would be.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.Player

open class PlayerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var player: Player? = null
    var useController = true

    init {
        setBackgroundColor(Color.BLACK)
    }

    fun onResume() = Unit
    fun onPause() = Unit
}

class SimpleExoPlayerView(context: Context, attrs: AttributeSet?) : PlayerView(context, attrs)
