// Stand-in for ExoPlayer 2.11's media sources (com.google.android.exoplayer:exoplayer-core), not
// served here. A source only names its media; the stand-in player reads none.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource

interface MediaSource

abstract class BaseMediaSource : MediaSource

class ProgressiveMediaSource(val uri: Uri) : BaseMediaSource() {
    class Factory(dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri) = ProgressiveMediaSource(uri)
    }
}

class ConcatenatingMediaSource : BaseMediaSource() {
    val sources = mutableListOf<MediaSource>()

    fun addMediaSources(mediaSources: Collection<MediaSource>) {
        sources.addAll(mediaSources)
    }
}

class LoopingMediaSource(val source: MediaSource) : BaseMediaSource()
