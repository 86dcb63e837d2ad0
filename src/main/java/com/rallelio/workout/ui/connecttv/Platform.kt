package com.rallelio.workout.ui.connecttv

import com.rallelio.workout.R

/**
 * resNameId holds a string resource id for the platform's display name.
 */
enum class Platform(val resNameId: Int) {
    APPLE_TV(R.string.apple_tv), ANDROID_TV(R.string.android_tv),
    ROKU_TV(R.string.roku_tv), AMAZON_FIRE(R.string.amazon_tv)
}
