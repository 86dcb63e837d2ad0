// Stand-in for ExoPlayer 2.11's Util (exoplayer-core), not served here.
package com.google.android.exoplayer2.util

import android.os.Build

object Util {
    @JvmField
    val SDK_INT = Build.VERSION.SDK_INT
}
