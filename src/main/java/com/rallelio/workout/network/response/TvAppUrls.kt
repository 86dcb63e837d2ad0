/*
 * Carries nullable store links for four TV platforms, each marked @Expose.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose

class TvAppUrls(
        @Expose val tvOSStoreUrl: String?,
        @Expose val amazonFireStoreUrl: String?,
        @Expose val androidTVStoreUrl: String?,
        @Expose val rokuStoreUrl: String?
)
