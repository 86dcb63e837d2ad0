/*
 * Runs Google Sign-In with email and a server auth code requested. It reports the account's server
 * auth code as an AuthUser through googleUser, failures through googleError, and a user cancel
 * through the googleCancelled LiveEvent. signIn reuses the last signed-in account when it already
 * holds a code; otherwise it launches the sign-in intent with RC_SIGN_IN. The host must forward
 * onActivityResult so the returned account can be parsed and published.
 */
package com.rallelio.workout.ui.auth.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.R
import com.rallelio.workout.ui.auth.interfaces.IGoogleAuth
import com.rallelio.workout.ui.auth.model.AuthUser
import com.rallelio.workout.ui.auth.model.IAuth

class GoogleAuthImpl(
    private val context: Context
) : IGoogleAuth {

    /**
     * requestServerAuthCode with the server client id makes the returned accounts carry a server
     * auth code, which is the only value this class publishes.
     */
    private var gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestServerAuthCode(context.getString(R.string.server_client_id))
        .build()

    override val googleUser: LiveData<IAuth?>
        get() = _googleUser
    private val _googleUser = MutableLiveData<IAuth?>()

    override val googleError: LiveData<String?>
        get() = _googleError
    private val _googleError = MutableLiveData<String?>()

    override val googleCancelled = LiveEvent<Any>()

    /**
     * Property initializers run top to bottom, so gso must be declared above this line or
     * getClient would receive it uninitialized.
     */
    private var googleSignInClient: GoogleSignInClient = GoogleSignIn.getClient(context, gso)

    override fun signOut() {
        _googleUser.postValue(null)
        googleSignInClient.signOut()
    }

    private fun updateAccount(account: GoogleSignInAccount?) {
        // A null account or an empty code publishes nothing, so googleUser only ever receives a
        // non-empty code; the `?: ""` below is therefore never the value sent.
        if (account?.serverAuthCode.isNullOrEmpty()) {
            return
        } else {
            _googleUser.postValue(AuthUser(account?.serverAuthCode ?: ""))
        }
    }

    override fun signIn(activity: Activity) {
        val account = GoogleSignIn.getLastSignedInAccount(context)
        // A cached account without a code cannot satisfy updateAccount, so it goes through the
        // interactive flow to obtain one.
        if (account != null && !account.serverAuthCode.isNullOrEmpty()) {
            updateAccount(account)
        } else {
            val signInIntent = googleSignInClient.signInIntent
            activity.startActivityForResult(signInIntent, IGoogleAuth.RC_SIGN_IN)
        }
    }

    /**
     * Call this method from the onActivityResult method of the host activity.
     *
     * @see Activity.onActivityResult
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Task returned from this call is always completed, no need to attach
        // a listener.
        if (requestCode == IGoogleAuth.RC_SIGN_IN) {
            // Results with other request codes are ignored, so the host can forward all of its
            // activity results here.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult with ApiException::class.java rethrows a failed task's error as
            // ApiException, so every failure is handled in the catch below.
            val account = completedTask.getResult(ApiException::class.java)
            updateAccount(account)
        } catch (e: ApiException) {
            // A user cancel is not reported as an error; it goes to the separate single-delivery
            // event instead.
            if (e.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                // The ApiException status code indicates the detailed failure reason.
                Log.d("GoogleSignInDelegate", "signInResult:failed code=" + e.statusCode)
                _googleError.postValue("Sign In with Google Error! StatusCode=" + e.statusCode)
            } else {
                // value is set directly instead of posted, which requires the main thread;
                // activity results are delivered there.
                googleCancelled.value = true
            }
        }
    }
}
