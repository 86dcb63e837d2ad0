// Stand-in for ExoPlayer 2.11's HLS source (exoplayer-hls), not served here.
package com.google.android.exoplayer2.source.hls

import android.net.Uri
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.upstream.DataSource

class HlsMediaSource(val uri: Uri) : BaseMediaSource() {
    class Factory(dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri) = HlsMediaSource(uri)
    }
}
