/*
 * Gives all three TextWatcher callbacks empty bodies, so a subclass overrides just the ones it
 * needs.
 */
package com.rallelio.workout.utils.ui

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher whose users override only afterTextChanged.
 */
open class SimpleTextWatcherImpl : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    /**
     * Here s is non-null, unlike the CharSequence? of the other two callbacks.
     */
    override fun afterTextChanged(s: Editable) = Unit
}
