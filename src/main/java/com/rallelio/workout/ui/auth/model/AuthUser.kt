/*
 * Concrete IAuth that only stores the server token it receives.
 */
package com.rallelio.workout.ui.auth.model

class AuthUser(override val serverToken: String): IAuth
