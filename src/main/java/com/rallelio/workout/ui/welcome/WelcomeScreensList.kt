/*
 * Lists the welcome pages in display order. Each index must equal its ordinal, because the adapter
 * picks pages by ordinal while the activity compares index.
 */
package com.rallelio.workout.ui.welcome

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.rallelio.workout.R

enum class WelcomeScreensList(val index: Int, @StringRes val titleResId: Int, @StringRes val messageResId: Int,
                              @DrawableRes val bgImageId: Int) {
    WelcomeScreen1(0, R.string.welcome, R.string.welcome_text, R.drawable.workout1),
    WelcomeScreen2(1, R.string.welcome2, R.string.welcome2_text, R.drawable.workout2),
    WelcomeScreen3(2, R.string.welcome3, R.string.welcome3_text, R.drawable.workout3)
}
