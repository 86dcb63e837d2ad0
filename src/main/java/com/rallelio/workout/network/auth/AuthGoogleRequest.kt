/*
 * Request body for Google sign-in, where platform defaults to "android".
 */
package com.rallelio.workout.network.auth

import com.google.gson.annotations.Expose

class AuthGoogleRequest(
    @Expose val code: String,
    @Expose val deviceId: String,
    @Expose val platform: String = "android"
)
