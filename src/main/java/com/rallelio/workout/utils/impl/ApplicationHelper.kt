/*
 * Tracks whether the app is in the foreground as observable state, and raises a one-shot billing
 * event when a response code marks the subscription as expired.
 */
package com.rallelio.workout.utils.impl

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.utils.interfaces.IApplicationHelper

class ApplicationHelper : IApplicationHelper {

    /**
     * Starts as true, so observers see the foreground state before any callback arrives.
     */
    private val _appInForeground = MutableLiveData<Boolean>().apply { value = true }

    override val appInForeground: LiveData<Boolean> = _appInForeground

    override val subsExpiredShowBillingEvent: LiveEvent<Any> = LiveEvent()

    override fun onAppForegrounded() = _appInForeground.postValue(true)

    override fun onAppBackgrounded() = _appInForeground.postValue(false)

    // 1000 is the backend code for an expired subscription
    override fun checkSubsExpired(code: Int) = (code == 1000).also { b ->
        if (b) subsExpiredShowBillingEvent.postValue(true)
    }
}
