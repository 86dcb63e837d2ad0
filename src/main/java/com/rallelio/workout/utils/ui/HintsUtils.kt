/*
 * Builds a plain dialog from the hint layout and fills its header and description from the bwi
 * string resources; the caller shows it.
 */
package com.rallelio.workout.utils.ui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import com.rallelio.workout.R

object HintsUtils {

    fun bwiHelperDialog(context: Context): Dialog {
        // Inflated with no parent, so the layout's root layout parameters are not applied here.
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_hint, null)
        view.findViewById<TextView>(R.id.tvDialogHeader).apply {
            text = context.getString(R.string.bwi_title)
        }
        view.findViewById<TextView>(R.id.tvDialogDescription).apply {
            text = context.getString(R.string.bwi_description)
        }

        return Dialog(context).apply {
            // Must come before setContentView, or Dialog throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(view)
        }
    }
}
