/*
 * Shows the settings rows and a metric/British toggle, and forwards the toggle choice to
 * SettingsViewModel, which it obtains through Koin. The view model's profile LiveData sets the
 * toggle. Its loading event shows or hides the progress bar, and its no-internet and error events
 * raise short toasts. The other rows open the profile screen, web pages for the privacy policy and
 * terms of use, the system notification settings for the app, or an email draft.
 */
package com.rallelio.workout.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButtonToggleGroup
import com.rallelio.workout.R
import com.rallelio.workout.ui.userprofile.UserProfileActivity
import com.rallelio.workout.ui.web.WebViewActivity
import com.rallelio.workout.utils.AppSettingsHelper
import com.rallelio.workout.utils.ui.SendUtils
import kotlinx.android.synthetic.main.fragment_settings.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class SettingsFragment : Fragment() {

    private val viewModel: SettingsViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every profile emission redraws the toggle without sending the choice again. This
        // includes the initial value and the re-posts after an offline or finished change.
        viewModel.userProfileData.observe(viewLifecycleOwner, {
            setMeasurementSystem(it.isMetricSystem)
        })

        viewModel.showLoading.observe(viewLifecycleOwner, {
            requireView().progressBar.visibility = if (it) View.VISIBLE else View.GONE
        })
        viewModel.showNoInternet.observe(viewLifecycleOwner, {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        })
        viewModel.showError.observe(viewLifecycleOwner, {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
        })

        requireView().yourProfileLayout.setOnClickListener {
            // context is null once the fragment is detached, and in that case the click does
            // nothing. The other rows below use the same guard.
            context?.let { context ->
                UserProfileActivity.startActivity(context)
            }
        }
        requireView().privacyPolicyLayout.setOnClickListener {
            context?.let { context ->
                WebViewActivity.startActivityUrl(
                    context,
                    getString(R.string.privacy_policy),
                    "https://fitapp.example/privacy"
                )
            }
        }
        requireView().termsOfUseLayout.setOnClickListener {
            context?.let { context ->
                WebViewActivity.startActivityUrl(
                    context,
                    getString(R.string.terms_of_use), "https://fitapp.example/terms"
                )
            }
        }
        requireView().notificationsLayout.setOnClickListener {
            context?.let { context ->
                AppSettingsHelper.openAppNotificationSettings(context)
            }
        }
        requireView().contactUsLayout.setOnClickListener {
            context?.let { context ->
                SendUtils.sendEmail(
                    context,
                    "inbox@fitapp.example",
                    "",
                    getString(R.string.email_text)
                )
            }
        }
    }

    private fun setMetricSystemUI() {
        requireView().toggleButtonGroupMeasurementSystem.check(R.id.buttonMetricSystem)
    }

    private fun setBritishSystemUI() {
        requireView().toggleButtonGroupMeasurementSystem.check(R.id.buttonBritishSystem)
    }

    /**
     * Calls with isChecked false are ignored, so only a newly checked button starts a request. Any
     * checkedId other than the two buttons is ignored too.
     */
    private val measurementSystemListener =
        MaterialButtonToggleGroup.OnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                when (checkedId) {
                    R.id.buttonMetricSystem -> {
                        viewModel.setMetricMeasurementSystem()
                    }
                    R.id.buttonBritishSystem -> {
                        viewModel.setBritishMeasurementSystem()
                    }
                }
            }
        }

    /**
     * The listener is removed while the checked button is set from profile data, so drawing the
     * stored value does not send it back to the server as a new choice. It is added back
     * afterward. For example, a profile with isMetricSystem false checks the British button
     * silently.
     */
    private fun setMeasurementSystem(isMetricSystem: Boolean) {
        requireView().toggleButtonGroupMeasurementSystem.clearOnButtonCheckedListeners()
        if (isMetricSystem) {
            setMetricSystemUI()
        } else {
            setBritishSystemUI()
        }
        requireView().toggleButtonGroupMeasurementSystem.addOnButtonCheckedListener(
            measurementSystemListener
        )
    }
}
