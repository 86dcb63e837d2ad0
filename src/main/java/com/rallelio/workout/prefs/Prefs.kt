/*
 * Stores the user id, device id and two sign-in flags in one private SharedPreferences file, which
 * is opened lazily on first property access. Each setter makes its own edit and calls apply, so
 * writes are asynchronous and not batched.
 */
package com.rallelio.workout.prefs

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) : IPrefs {

    companion object {
        const val EMPTY_ID = -1L
        const val EMPTY_DATE = -1L
        private const val EMPTY_JSON_ARRAY = "[]"
        private const val PREFS_NAME = "WRKT02"
        // Each read returns the next key number
        private var id = 1
            get() = field++
        private val UID = id.toString()
        private val SIGNED_IN_BY_GOOGLE = id.toString()
        private val SIGNED_IN_BY_FB = id.toString()
        private val DID = id.toString()
    }

    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    override var did: String
        get() = sharedPreferences.getString(DID, "")!!
        set(value) = sharedPreferences.edit().putString(DID, value).apply()

    override var uid: String
        get() = sharedPreferences.getString(UID, "")!!
        set(value) = sharedPreferences.edit().putString(UID, value).apply()

    override var signedInByGoogle: Boolean
        get() = sharedPreferences.getBoolean(SIGNED_IN_BY_GOOGLE, false)
        set(value) = sharedPreferences.edit().putBoolean(SIGNED_IN_BY_GOOGLE, value).apply()

    override var signedInByFb: Boolean
        get() = sharedPreferences.getBoolean(SIGNED_IN_BY_FB, false)
        set(value) = sharedPreferences.edit().putBoolean(SIGNED_IN_BY_FB, value).apply()

    override fun clear() {
        sharedPreferences.edit().clear().apply()
    }

    /**
     * Leaves did untouched, unlike clear, which wipes every key in the file.
     */
    override fun clearUserData() {
        uid = ""
        signedInByGoogle = false
        signedInByFb = false
    }

}
