package com.rallelio.workout.ui.auth.model

/**
 * Authenticated user holding a server token
 */
interface IAuth {
    /**
     * Google and Facebook sign-in both publish their users as this type.
     */
    val serverToken: String
}
