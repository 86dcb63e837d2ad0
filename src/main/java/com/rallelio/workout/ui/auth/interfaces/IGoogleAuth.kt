package com.rallelio.workout.ui.auth.interfaces

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.ui.auth.model.IAuth

/**
 * Interface for Google authorization flow
 */
interface IGoogleAuth {

    /**
     * Request code for the Google sign-in activity result. The host Activity forwards its results
     * to onActivityResult, so this code must stay distinct from any other request code that
     * Activity uses.
     */
    companion object {
        const val RC_SIGN_IN = 11000
    }

    /**
     * Livedata user.
     */
    val googleUser: LiveData<IAuth?>

    /**
     * Event when user cancels auth flow.
     */
    val googleCancelled: LiveEvent<Any>

    /**
     * Livedata error if exists
     */
    val googleError: LiveData<String?>

    /**
     * Handler function for parent Activity onActivityResult()
     * call must be placed explicitly on caller
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    /**
     * Sign out. Must be called from caller activity
     */
    fun signOut()

    /**
     * Authentication initiation. Must be called from parent Activity
     */
    fun signIn(activity: Activity)
}
