/*
 * Request body for Facebook sign-in, where platform defaults to "android".
 */
package com.rallelio.workout.network.auth

import com.google.gson.annotations.Expose

class AuthFbRequest(
    @Expose val token: String,
    @Expose val deviceId: String,
    @Expose val platform: String = "android"
)
