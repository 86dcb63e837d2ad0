/*
 * Contract for persisted sign-in state and device id, with two clearing levels.
 */
package com.rallelio.workout.prefs

interface IPrefs {
    var uid: String
    var signedInByGoogle: Boolean
    var signedInByFb: Boolean
    var did: String
    fun clear()
    fun clearUserData()
}
