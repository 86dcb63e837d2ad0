/*
 * Lists the sign-in failure kinds that AuthActivity turns into separate snackbar messages.
 */
package com.rallelio.workout.ui.auth

enum class AuthErrorState {
    NO_INTERNET,
    FB_ERROR,
    GOOGLE_ERROR,
    AUTH_GET_PROFILE_ERROR,
    AUTH_GET_GOOGLE_TOKEN_ERROR,
    AUTH_GET_FB_TOKEN_ERROR,
    OTHER
}
