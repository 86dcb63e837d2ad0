package com.rallelio.workout.ui.auth.interfaces

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import com.rallelio.workout.ui.auth.model.IAuth

/**
 * Interface for Facebook authorization flow
 */
interface IFacebookAuth {

    /**
     * Livedata error if exists
     */
    val fbError: LiveData<String?>

    /**
     * AuthUser from Facebook.
     */
    val fbUser: LiveData<IAuth?>

    /**
     * Handler function for parent Activity onActivityResult()
     * call must be placed explicitly on caller
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    /**
     * Start sign in flow. Must be called from parent Activity
     */
    fun signInAndGetUser(activity: Activity)

    /**
     * Clear facebook data. Must be called from caller activity
     */
    fun onDestroy()


    /**
     * Method clear all facebook authentication data. SignOut action
     */
    fun signOut()

    /**
     * Method that define is use logged using Facebook account.
     */
    fun isUserLoggedIn(): Boolean
}
