/*
 * Drives the sign-in screen. It checks connectivity, uses one-shot LiveEvents to tell the view to
 * start Google or Facebook sign-in, and exchanges the returned server token for a workout token.
 * It then loads the user profile and routes to onboarding, the subscription screen or the main
 * screen. Network calls run on Dispatchers.IO inside viewModelScope, and results are set back on
 * the main thread. lockButtons becomes true when a sign-in starts and false again on each failure,
 * provider error or Google cancel.
 */
package com.rallelio.workout.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.auth.AuthFbRequest
import com.rallelio.workout.network.auth.AuthGoogleRequest
import com.rallelio.workout.network.response.WorkoutToken
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.ui.auth.model.AuthError
import com.rallelio.workout.ui.auth.model.IAuth
import com.rallelio.workout.utils.interfaces.INetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AuthViewModel(
    private val network: IWorkoutNetwork,
    private val networkUtils: INetworkUtils,
    private val prefs: IPrefs,
    private val userProfile: IUserProfile
) : ViewModel() {

    /**
     * Each LiveEvent delivers a value once; the Any payload is always true here and only signals
     * that the event happened.
     */
    val startFacebookAuthEvent = LiveEvent<Any>()
    val startGoogleAuthEvent = LiveEvent<Any>()

    val signInGoogleEvent = LiveEvent<Any>()
    val signInFbEvent = LiveEvent<Any>()

    val onErrorAuthEvent = LiveEvent<AuthError>()

    val showOnboarding = LiveEvent<Any>()
    val showMainScreen = LiveEvent<Any>()
    val showSubsScreen = LiveEvent<Any>()

    /**
     * True while a sign-in is in progress; every error path in this class sets it back to false.
     */
    val lockButtons = LiveEvent<Boolean>()

    fun signInWithGoogle() =
        if (networkUtils.isConnected()) {
            lockButtons.value = true
            // A user who signed in with Google before gets signInGoogleEvent and then
            // startGoogleAuthEvent, in that order; a new user gets only the second.
            if (prefs.signedInByGoogle) {
                signInGoogleEvent.value = true
            }
            startGoogleAuthEvent.value = true
        } else {
            onErrorAuthEvent.value = AuthError(AuthErrorState.NO_INTERNET)
        }

    fun signInWithFB() =
        if (networkUtils.isConnected()) {
            lockButtons.value = true
            if (prefs.signedInByFb) {
                signInFbEvent.value = true
            }
            startFacebookAuthEvent.value = true
        } else {
            onErrorAuthEvent.value = AuthError(AuthErrorState.NO_INTERNET)
        }

    fun onGoogleUserReceived(auth: IAuth) {
        if (networkUtils.isConnected()) {
            viewModelScope.launch {
                val userToken: WorkoutToken? = withContext(Dispatchers.IO) {
                    network.googleAuth(
                        AuthGoogleRequest(
                            auth.serverToken,
                            prefs.did))
                }
                // isNullOrEmpty covers both a null response and an empty token string, so the !!
                // below runs only when a non-empty token exists.
                if (userToken?.token.isNullOrEmpty()) {
                    onErrorAuthEvent.value = AuthError(AuthErrorState.AUTH_GET_GOOGLE_TOKEN_ERROR)
                    lockButtons.value = false
                } else {
                    prefs.signedInByGoogle = true
                    onUserRegistered(userToken!!)
                }
            }
        } else {
            lockButtons.value = false
            onErrorAuthEvent.value = AuthError(AuthErrorState.NO_INTERNET)
        }
    }

    fun onFacebookUserReceived(auth: IAuth) {
        if (networkUtils.isConnected()) {
            viewModelScope.launch(Dispatchers.Main) {
                val userToken = withContext(Dispatchers.IO) {
                    network.fbAuth(
                        AuthFbRequest(
                            auth.serverToken, prefs.did))
                }
                if (userToken?.token.isNullOrEmpty()) {
                    onErrorAuthEvent.value = AuthError(AuthErrorState.AUTH_GET_FB_TOKEN_ERROR)
                    lockButtons.value = false
                } else {
                    prefs.signedInByFb = true
                    onUserRegistered(userToken!!)
                }
            }
        } else {
            lockButtons.value = false
            onErrorAuthEvent.value = AuthError(AuthErrorState.NO_INTERNET)
        }
    }

    private fun onUserRegistered(userToken: WorkoutToken) {
        // The token is stored as uid before the profile request, so it stays stored even if that
        // request fails.
        prefs.uid = userToken.token
        if (networkUtils.isConnected()) {
            viewModelScope.launch(Dispatchers.Main) {
                val data = withContext(Dispatchers.IO) {
                    network.getUserProfile(userToken.token, false) }
                data?.let {
                    userProfile.updateProfile(it)
                    // Checks run in order: an unfinished onboarding wins even without a
                    // subscription, and the main screen needs both to pass.
                    when {
                        !userProfile.isOnboardingFinished -> showOnboarding.value = true
                        !userProfile.hasValidSubscription -> showSubsScreen.value = true
                        else -> {
                            // This suspends until the workout profile has been fetched and
                            // applied, so showMainScreen fires after that update; a null result
                            // leaves the profile as it was, and the main screen is still shown.
                            updateWorkoutData(userToken.token)
                            showMainScreen.value = true
                        }
                    }
                } ?: run {
                    onErrorAuthEvent.value = AuthError(AuthErrorState.AUTH_GET_PROFILE_ERROR)
                    lockButtons.value = false
                }
            }
        } else {
            onErrorAuthEvent.value = AuthError(AuthErrorState.NO_INTERNET)
            lockButtons.value = false
        }
    }

    fun onFBError(error: String?) {
        onErrorAuthEvent.value = AuthError(AuthErrorState.FB_ERROR, error)
        lockButtons.value = false
    }

    fun onGoogleError(error: String?) {
        onErrorAuthEvent.value = AuthError(AuthErrorState.GOOGLE_ERROR, error)
        lockButtons.value = false
    }

    /**
     * Public and suspending, so callers must be in a coroutine; a null response from
     * getWorkoutProfile skips the update.
     */
    suspend fun updateWorkoutData(uid: String) {
        val data = withContext(Dispatchers.IO) {
            network.getWorkoutProfile(uid)
        }
        data?.let(userProfile::updateProfile)
    }

    fun onGoogleCancelled() {
        // The reset is posted through a coroutine on Main, so lockButtons changes after this call
        // returns, not during it.
        viewModelScope.launch(Dispatchers.Main) { lockButtons.value = false }
    }
}
