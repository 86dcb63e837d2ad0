/*
 * Base activity that closes itself whenever the injected application helper emits its
 * subscription-expired billing event, unless a subclass opts out.
 */
package com.rallelio.workout.ui.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.rallelio.workout.utils.interfaces.IApplicationHelper
import org.koin.android.ext.android.inject

open class BaseActivity : AppCompatActivity() {

    private val applicationHelper by inject<IApplicationHelper>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applicationHelper.subsExpiredShowBillingEvent.observe(this, Observer {
            if (shouldCloseOnSubsExpired()) {
                finish()
            }
        })
    }

    /**
     * Override to return false so the activity stays open when that event fires.
     */
    open fun shouldCloseOnSubsExpired() = true
}
