/*
 * Shows a billing error screen with an optional title, text and progress spinner, plus a contact
 * button that starts a support email. newInstance packs the values into the fragment's arguments
 * Bundle, so they are kept when the system recreates the fragment. onViewCreated reads them back
 * after onCreateView has inflated the layout.
 */
package com.rallelio.workout.ui.billing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.rallelio.workout.R
import com.rallelio.workout.utils.ui.SendUtils

class BillingErrorFragment : Fragment() {

    companion object {
        const val TAG = "BillingErrorFragment"

        private const val TITLE_KEY = "TITLE_KEY"
        private const val TEXT_KEY = "TEXT_KEY"
        private const val SHOW_PROGRESS_KEY = "SHOW_PROGRESS_KEY"

        /**
         * showProgress defaults to false, which leaves the spinner untouched rather than hiding
         * it.
         */
        fun newInstance(
                title: String,
                text: String,
                showProgress: Boolean = false
        ): BillingErrorFragment {
            return BillingErrorFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE_KEY, title)
                    putString(TEXT_KEY, text)
                    putBoolean(SHOW_PROGRESS_KEY, showProgress)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_billing_error, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments, nothing is bound and the contact button gets no listener, because its
        // setup sits inside this let block.
        arguments?.let {
            // The title key marks arguments built by newInstance, and only then are the three
            // values read.
            if (it.containsKey(TITLE_KEY)) {
                val title = it.getString(TITLE_KEY)
                val text = it.getString(TEXT_KEY)
                val showProgress = it.getBoolean(SHOW_PROGRESS_KEY)
                // A null or empty title or text hides its view entirely instead of showing a blank
                // line.
                if (title.isNullOrEmpty())
                    requireView().findViewById<MaterialTextView>(R.id.tvTitle).visibility = View.GONE
                else {
                    requireView().findViewById<MaterialTextView>(R.id.tvTitle).apply {
                        visibility = View.VISIBLE
                        this.text = title
                    }
                }
                if (text.isNullOrEmpty())
                    requireView().findViewById<MaterialTextView>(R.id.tvText).visibility = View.GONE
                else {
                    requireView().findViewById<MaterialTextView>(R.id.tvText).apply {
                        visibility = View.VISIBLE
                        this.text = text
                    }
                }
                // Progress is only ever shown here and never hidden, so false leaves the bar as
                // the layout declares it.
                if (showProgress) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).apply {
                        visibility = View.VISIBLE
                    }
                }
            }
            // Each tap passes the fixed support address and the email_text string to
            // SendUtils.sendEmail, using the view's context.
            requireView().findViewById<MaterialButton>(R.id.contactUs).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            SendUtils.sendEmail(
                                    view.context,
                                    "support@mail.example",
                                    "",
                                    getString(R.string.email_text)
                            )
                        }
                    }
            )
        }
    }
}
