/*
 * Calls the IWorkoutNetwork bound in koin against the test server and checks both its replies and
 * its failure values. A refused call gives null, and subscription verification returns a numeric
 * code. One test shows that an unsubscribed user's status call gives null and also fires the
 * billing event on IApplicationHelper.
 */
package com.rallelio.workout.network

import com.rallelio.workout.AppTestBase
import com.rallelio.workout.network.auth.AuthGoogleRequest
import com.rallelio.workout.network.request.UpdateUserProfileRequest
import com.rallelio.workout.utils.interfaces.IApplicationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkoutNetworkTest : AppTestBase() {

    /**
     * A getter, so each use resolves the binding from koin again.
     */
    private val network get() = koin<IWorkoutNetwork>()

    @Test
    fun signInAndProfileRoundTrip() {
        // The same code gives the same token, a different code gives a new one, and an empty code
        // gives no reply.
        val token = network.googleAuth(AuthGoogleRequest("code-1", "device"))!!.token
        assertEquals(token, network.googleAuth(AuthGoogleRequest("code-1", "device"))!!.token)
        assertNotEquals(token, network.googleAuth(AuthGoogleRequest("code-2", "device"))!!.token)
        assertNull(network.googleAuth(AuthGoogleRequest("", "device")))

        network.updateProfile(token, UpdateUserProfileRequest("Ann", 30, 2, "170", "65.5"))
        val profile = network.getUserProfile(token, true)!!
        assertEquals("Ann", profile.name)
        assertEquals(30, profile.age)
        assertEquals("170", profile.height)
        assertEquals("65.5", profile.weight)
    }

    @Test
    fun expiredSubscriptionReachesTheBillingEvent() {
        var fired = false
        koin<IApplicationHelper>().subsExpiredShowBillingEvent.observeForever { fired = true }
        val token = server.createUser(subscribed = false)

        // The status call returns null. The billing event is observed separately and can fire
        // later, hence the wait.
        assertNull(network.getStatus(token))
        waitUntil { fired }
    }

    @Test
    fun failedCallGivesNull() {
        assertNull(network.getUserProfile("no-such-token", true))
        // An unknown token makes verification return 400 rather than null.
        assertTrue(network.verifyAndSaveAndroidSubscription("no-such-token", com.rallelio.workout.network.request.VerifyPaymentRequest("r", "p", "1")) == 400)
    }
}
