/*
 * Wraps the Facebook Login SDK behind IFacebookAuth and reports results through two LiveData
 * streams: fbUser carries the current access token as an AuthUser, and fbError carries failure
 * text. signInAndGetUser either emits a still-valid token at once or registers a callback and
 * starts a login. The host must pass its onActivityResult to this class so the CallbackManager can
 * deliver the result to that callback. On success, getUser reads the SDK's current token again.
 */
package com.rallelio.workout.ui.auth.impl

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.rallelio.workout.ui.auth.interfaces.IFacebookAuth
import com.rallelio.workout.ui.auth.model.AuthUser
import com.rallelio.workout.ui.auth.model.IAuth
import com.rallelio.workout.utils.L

class FacebookAuthImpl: IFacebookAuth {

    companion object {
        private const val EMAIL = "email"
        private const val PUBLIC_PROFILE = "public_profile"
    }

    /**
     * A single manager for the object's lifetime; the login result reaches the registered callback
     * only after onActivityResult forwards it here.
     */
    private val callbackManager = CallbackManager.Factory.create()

    override val fbUser: LiveData<IAuth?>
        get() = _fbUser
    private val _fbUser = MutableLiveData<IAuth?>()

    override val fbError: LiveData<String?>
        get() = _fbError
    private val _fbError = MutableLiveData<String?>()

    private var callback: FacebookCallback<LoginResult>? = null

    private fun registerCallback() {
        // A new callback is created and registered on each sign-in that needs a login; it reacts
        // only through postValue, so it may be invoked off the main thread.
        callback = object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                getUser()
            }

            override fun onCancel() {
                L.e("test", "test")
            }

            override fun onError(exception: FacebookException) {
                // Falls back to a fixed message when the exception has no text, so observers
                // always get a non-null error.
                if (exception.message != null) {
                    _fbError.postValue(exception.message)
                } else {
                    _fbError.postValue("Error! Facebook Sign In error!")
                }
            }
        }
        callback?.let {
            LoginManager.getInstance().registerCallback(callbackManager, it)
        }
    }

    override fun signInAndGetUser(activity: Activity) {
        if (!isUserLoggedIn()) {
            registerCallback()
            LoginManager.getInstance().logInWithReadPermissions(activity, listOf(PUBLIC_PROFILE, EMAIL))
        } else {
            getUser()
        }
    }

    /**
     * Emits nothing when there is no valid token, so a success whose token is missing or expired
     * produces no fbUser update.
     */
    fun getUser() {
        if (isUserLoggedIn()) {
            _fbUser.postValue(AuthUser(AccessToken.getCurrentAccessToken().token))
        }
    }

    override fun signOut() {
        // The user is cleared before the SDK logs out, so observers see null right away.
        _fbUser.postValue(null)
        LoginManager.getInstance().logOut()
    }

    override fun onDestroy() {
        LoginManager.getInstance().unregisterCallback(callbackManager)
    }

    override fun isUserLoggedIn(): Boolean {
        val accessToken = AccessToken.getCurrentAccessToken()
        // An expired token counts as logged out, so signInAndGetUser starts a fresh login instead
        // of emitting it.
        return accessToken != null && !accessToken.isExpired
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
