/*
 * A MaterialButton that toggling can check but never uncheck, so repeated taps leave it selected.
 */
package com.rallelio.workout.utils.ui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

class SingleToggleButton : MaterialButton {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun toggle() {
        // Only unchecked-to-checked flips happen here; setChecked(false) still unchecks it.
        if (!isChecked)
            super.toggle()
    }
}
