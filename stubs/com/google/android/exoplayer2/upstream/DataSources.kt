// Stand-in for ExoPlayer 2.11's HTTP data source (exoplayer-core), not served here; the stand-in
// player fetches nothing.
package com.google.android.exoplayer2.upstream

interface DataSource {
    interface Factory
}

class DefaultHttpDataSourceFactory(val userAgent: String) : DataSource.Factory
