package com.rallelio.workout.ui.auth.model

import com.rallelio.workout.ui.auth.AuthErrorState

/**
 * Error object for auth flows
 */
class AuthError(
    val authErrorState: AuthErrorState,
    val message: String? = null
)
