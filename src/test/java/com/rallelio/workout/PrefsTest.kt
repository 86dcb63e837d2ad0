/*
 * Uses two Prefs instances to check that values persist. clearUserData drops the sign-in values
 * but keeps the device id, and clear drops the device id too.
 */
package com.rallelio.workout

import com.rallelio.workout.prefs.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class PrefsTest : AppTestBase() {

    @Test
    fun signedInUserIsKeptAndClearedButTheDeviceStays() {
        // Written through one instance and read through a second, so the values must come from
        // storage, not from the object.
        Prefs(app).apply { uid = "token"; did = "device"; signedInByGoogle = true; signedInByFb = true }
        val again = Prefs(app)
        assertEquals("token", again.uid)

        again.clearUserData()
        assertEquals("", again.uid)
        assertFalse(again.signedInByGoogle || again.signedInByFb)
        assertEquals("device", again.did)

        again.clear()
        assertEquals("", again.did)
    }
}
