/*
 * Helpers that hand a message to another app through an intent.
 */
package com.rallelio.workout.utils.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.rallelio.workout.R

object SendUtils {

    /**
     * Opens an e-mail app with the message filled in; without one, a toast says so.
     */
    fun sendEmail(context: Context, address: String, subject: String, text: String) {
        // ACTION_SENDTO with a bare mailto: uri limits the choice to e-mail apps. The address goes
        // into EXTRA_EMAIL as an array, the form that extra takes.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // startActivity throws ActivityNotFoundException when no app accepts the intent, and the
        // toast is shown instead.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_LONG).show()
        }
    }
}
