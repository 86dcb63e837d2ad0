/*
 * Shows the user activity layout as a screen built on BaseActivity, with no logic of its own.
 */
package com.rallelio.workout.ui.useractivity

import android.os.Bundle
import com.rallelio.workout.R
import com.rallelio.workout.ui.base.BaseActivity

class UserActivityActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_activity)
    }
}
