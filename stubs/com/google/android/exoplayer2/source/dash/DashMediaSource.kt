// Stand-in for ExoPlayer 2.11's DASH source (exoplayer-dash), not served here.
package com.google.android.exoplayer2.source.dash

import android.net.Uri
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.upstream.DataSource

interface DashChunkSource {
    interface Factory
}

class DefaultDashChunkSource {
    class Factory(dataSourceFactory: DataSource.Factory) : DashChunkSource.Factory
}

class DashMediaSource(val uri: Uri) : BaseMediaSource() {
    /**
     * Both factories are ignored: the source only keeps its uri and loads no manifest, unlike
     * ExoPlayer's.
     */
    class Factory(chunkSourceFactory: DashChunkSource.Factory, manifestDataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri) = DashMediaSource(uri)
    }
}
