/*
 * Shows the sign-in screen: two buttons start Google or Facebook sign-in through a view model
 * shared with the host activity, and both buttons are disabled while that view model's lockButtons
 * value is true. Below them, a notice is built from string resources in which the terms-of-use and
 * privacy-policy phrases are blue, underlined taps that open a page in WebViewActivity. The rest
 * of the notice is white.
 */
package com.rallelio.workout.ui.auth

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.rallelio.workout.R
import com.rallelio.workout.ui.web.WebViewActivity
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class AuthFragment: Fragment() {

    companion object {
        fun newInstance(): AuthFragment {
            return AuthFragment()
        }
    }

    /**
     * Koin's sharedViewModel scopes this to the host activity, so the activity and this fragment
     * work with the same AuthViewModel instance.
     */
    private val authViewModel: AuthViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_auth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The notice is built after the view exists because the method writes into a TextView
        // found through requireView().
        configureTermsAndPrivacyTextView()

        requireView().findViewById<MaterialButton>(R.id.signInGoogleButton).setOnClickListener {
            authViewModel.signInWithGoogle()
        }

        requireView().findViewById<MaterialButton>(R.id.signInFacebookButton).setOnClickListener {
            authViewModel.signInWithFB()
        }

        // Observing with viewLifecycleOwner ties the observer to the view's lifetime, so
        // requireView() inside it is only reached while the view exists; true locks both buttons
        // and false unlocks them.
        authViewModel.lockButtons.observe(viewLifecycleOwner) { isLocked ->
            requireView().findViewById<MaterialButton>(R.id.signInGoogleButton).isEnabled = !isLocked
            requireView().findViewById<MaterialButton>(R.id.signInFacebookButton).isEnabled = !isLocked
        }
    }

    private fun configureTermsAndPrivacyTextView() {
        // If the fragment is not attached there is no context for colors or for starting the web
        // activity, so the notice is left unset.
        val context = this.context ?: return
        val touStr = getString(R.string.terms_of_use)
        val ppStr = getString(R.string.privacy_policy)
        val andStr = getString(R.string.and)
        // Each span range is computed as the builder's new length minus the length of the piece
        // just appended. If the intro plus newline were 28 characters and the terms label 12, the
        // white span covers 0..28 and the terms link covers 28..40.
        val spannableBuilder = SpannableStringBuilder(getString(R.string.by_registering_you_agree_to))
        spannableBuilder.append("\n")

        // Color the intro text white
        spannableBuilder.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    context,
                    R.color.linkColorWhite
                )
            ),
            0,
            spannableBuilder.length,
            0
        )

        // Add span for first clickable link: terms of use
        spannableBuilder.append(touStr)
        // The span captures context and touStr from this method, so a tap opens WebViewActivity
        // with the label itself and the terms URL.
        val touSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                val link = "https://fitness-app.example/terms"
                WebViewActivity.startActivityUrl(context, touStr, link)
            }

            // Overriding updateDrawState replaces the TextView's default link styling with the
            // blue color and an underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(context, R.color.linkColorBlue)
                ds.isUnderlineText = true // Set text to underline
            }
        }

        // Set clickable span to url
        spannableBuilder.setSpan(
            touSpan,
            spannableBuilder.length - touStr.length,
            spannableBuilder.length,
            0
        )

        // Add white span for word AND
        spannableBuilder.append(andStr)
        // The connecting word is colored separately because the first white span ended before the
        // terms link was appended.
        spannableBuilder.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    context,
                    R.color.linkColorWhite
                )
            ),
            spannableBuilder.length - andStr.length,
            spannableBuilder.length,
            0
        )

        // Add span for second clickable link: privacy policy
        spannableBuilder.append(ppStr)
        // Built the same way as the terms link, but it opens the privacy URL and passes the
        // privacy label.
        val ppSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                val link = "https://fitness-app.example/privacy"
                WebViewActivity.startActivityUrl(context, ppStr, link)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(context, R.color.linkColorBlue)
                ds.isUnderlineText = true // Set text to underline
            }
        }

        // Set clickable span to url
        spannableBuilder.setSpan(
            ppSpan,
            spannableBuilder.length - ppStr.length,
            spannableBuilder.length,
            0
        )
        // ClickableSpan.onClick only receives taps when the TextView uses LinkMovementMethod.
        requireView().findViewById<MaterialTextView>(R.id.termsAndPrivacyTextView).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }
        // BufferType.SPANNABLE keeps the color and click spans on the text the view stores.
        requireView().findViewById<MaterialTextView>(R.id.termsAndPrivacyTextView).setText(spannableBuilder, TextView.BufferType.SPANNABLE)
    }
}
