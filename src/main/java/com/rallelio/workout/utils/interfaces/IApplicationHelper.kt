/*
 * Contract for foreground-state tracking and the subscription-expiry check that ApplicationHelper
 * implements.
 */
package com.rallelio.workout.utils.interfaces

import androidx.lifecycle.LiveData
import com.hadilq.liveevent.LiveEvent

interface IApplicationHelper {

    val appInForeground: LiveData<Boolean>

    val subsExpiredShowBillingEvent: LiveEvent<Any>

    fun onAppForegrounded()

    fun onAppBackgrounded()

    fun checkSubsExpired(code: Int): Boolean
}
