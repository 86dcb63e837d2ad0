/*
 * Collects age, height, weight, gender and measurement system for the first onboarding step, and
 * sends them to a view model that is shared through Koin. A single text watcher and a single focus
 * listener recompute whether Next is enabled as the user types. On Next, the fragment runs its own
 * blank-field check, then passes the raw strings to the metric or British entry point of the view
 * model. The view model answers through observed events that show field errors, the age dialog, a
 * toast, the progress bar or the navigation to step 2. Its profile data sets the toggles and
 * fields, with toggle listeners detached during each programmatic check.
 */
package com.rallelio.workout.ui.onboarding.fragments

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController

import com.google.android.material.button.MaterialButtonToggleGroup
import com.rallelio.workout.R
import com.rallelio.workout.analytics.AnalyticsEvent
import com.rallelio.workout.projectmodel.enums.Gender
import com.rallelio.workout.ui.onboarding.OnboardingViewModel
import com.rallelio.workout.utils.L
import com.rallelio.workout.utils.StringUtils
import com.rallelio.workout.utils.ui.KeyboardUtils
import com.rallelio.workout.utils.ui.SimpleTextWatcherImpl

import kotlinx.android.synthetic.main.fragment_onboarding1.*

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class OnBoardingFragment1 : Fragment() {

    /**
     * Koin's sharedViewModel returns the instance scoped to the host activity, so any fragment
     * there that asks for it sees the same state and events.
     */
    private val viewModel by sharedViewModel<OnboardingViewModel>()
    /**
     * These cached strings are lateinit because getString needs an attached context. They are
     * assigned in onViewCreated before any listener is registered, so the watcher and event
     * observers never read them unset.
     */
    private lateinit var metricWeightSuffix: String
    private lateinit var britishWeightSuffix: String
    private lateinit var requiredError: String
    private lateinit var requiredFieldError: String
    private lateinit var validationError: String
    private lateinit var ageFieldError: String

    fun newInstance() = OnBoardingFragment1()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        metricWeightSuffix = getString(R.string.kg)
        britishWeightSuffix = getString(R.string.lbs)
        requiredError = getString(R.string.required)
        requiredFieldError = getString(R.string.required_field)
        validationError = getString(R.string.are_you_sure)
        ageFieldError = getString(R.string.age_restrictions_error)

        // All five fields share one watcher, which tells them apart by comparing the changed
        // Editable with each field's text.
        ageEditText.addTextChangedListener(textWatcher)
        metricHeightEditText.addTextChangedListener(textWatcher)
        feetEditText.addTextChangedListener(textWatcher)
        inchesEditText.addTextChangedListener(textWatcher)
        currentWeightEditText.addTextChangedListener(textWatcher)

        ageEditText.onFocusChangeListener = onFocusChangeListener
        metricHeightEditText.onFocusChangeListener = onFocusChangeListener
        feetEditText.onFocusChangeListener = onFocusChangeListener
        inchesEditText.onFocusChangeListener = onFocusChangeListener
        currentWeightEditText.onFocusChangeListener = onFocusChangeListener

        // The view model is only called when every required field is non-blank. Whether its checks
        // pass is reported back through the events observed below, not through a return value.
        nextButton.setOnClickListener {

            if (validateFieldsAndShowError()) {
                if (btnMetric.isChecked) {
                    viewModel.onNextStep1Metric(
                        ageEditText.text.toString(),
                        metricHeightEditText.text.toString(),
                        currentWeightEditText.text.toString()
                    )
                } else {
                    viewModel.onNextStep1British(
                        ageEditText.text.toString(),
                        feetEditText.text.toString(),
                        inchesEditText.text.toString(),
                        currentWeightEditText.text.toString()
                    )
                }
            }
        }

        viewModel.showProgressEvent.observe(viewLifecycleOwner, Observer { show ->
            if (show) {
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
            }
        })

        // Each emission rewrites the toggles and the fields. Each setText here also runs the text
        // watcher, which clears that field's error and may reformat the weight.
        viewModel.userProfileData.observe(viewLifecycleOwner, Observer { profile ->
            setMeasurementSystem(profile.isMetricSystem)

            profile.gender?.let {
                setGender(it)
            }

            // An age of null or zero or less leaves whatever the age field already holds.
            profile.age?.let {
                if (it > 0) {
                    ageEditText.setText(profile.age.toString())
                }
            }

            if (profile.isMetricSystem) {
                if (profile.heightMetric.isNullOrEmpty()) {
                    metricHeightEditText.setText("")
                } else {
                    metricHeightEditText.setText(profile.heightMetric)
                }

                if (profile.weightMetric.isNullOrEmpty()) {
                    currentWeightEditText.setText("")
                } else {
                    currentWeightEditText.setText(profile.weightMetric)
                }
            } else {
                // In British mode, the pair's first value goes to feet and its second to inches. A
                // missing pair empties both fields.
                profile.britishHeight?.let {
                    feetEditText.setText(it.first)
                    inchesEditText.setText(it.second)
                } ?: kotlin.run {
                    feetEditText.setText("")
                    inchesEditText.setText("")
                }

                if (profile.weightBrit.isNullOrEmpty()) {
                    currentWeightEditText.setText("")
                } else {
                    currentWeightEditText.setText(profile.weightBrit)
                }
            }

            // Programmatic fills do not move focus, so the button state is recomputed explicitly
            // after them.
            setNextButtonEnabledDisabled()
        })

        // This fires only after the view model has accepted the step's data, so the analytics
        // event is recorded once per successful Next.
        viewModel.goToStep2Event.observe(viewLifecycleOwner, Observer {
            viewModel.trackEvent(AnalyticsEvent.NEXT_ONBOARDING_STEP_1)
            goToNextStep()
        })

        viewModel.minAgeErrorEvent.observe(viewLifecycleOwner, Observer {
            showAgeDialog()
        })

        viewModel.heightMetricErrorEvent.observe(viewLifecycleOwner, Observer {
            metricHeightLayout.error = validationError
        })

        // Feet and inches share a British height error. The feet layout carries the message, and
        // inches is flagged with an empty error.
        viewModel.heightBritishErrorEvent.observe(viewLifecycleOwner, Observer {
            feetTextInputLayout.error = validationError
            inchesTextInputLayout.error = ""
        })

        viewModel.weightErrorEvent.observe(viewLifecycleOwner, Observer {
            weightTextInputLayout.error = validationError
        })

        viewModel.enteredDataErrorEvent.observe(viewLifecycleOwner, Observer {
            Toast.makeText(context, R.string.data_is_invalid, Toast.LENGTH_SHORT).show()
        })

        // This sets the initial button state from the fields as inflated, before any profile data
        // arrives.
        setNextButtonEnabledDisabled()
    }

    private fun setNextButtonEnabledDisabled() {
        nextButton.isEnabled = !isAnyFieldEmpty()
    }

    /**
     * Inches are never required. British mode needs only feet, and metric mode needs only the
     * metric height. For example, British mode with age "30", weight "70" and feet "" returns
     * true, which disables Next.
     */
    private fun isAnyFieldEmpty(): Boolean {
        return if (ageEditText.text.toString().isBlank() || currentWeightEditText.text.toString()
                .isBlank()
        ) {
            true
        } else {
            if (btnBritish.isChecked) {
                if (feetEditText.text.toString().isBlank()) return true
            }
            if (btnMetric.isChecked) {
                if (metricHeightEditText.text.toString().isBlank()) return true
            }
            false
        }
    }

    /**
     * Every check runs instead of stopping at the first failure, so all blank fields show their
     * errors at once. The British feet field gets the shorter required message.
     */
    private fun validateFieldsAndShowError(): Boolean {
        var result = true

        if (ageEditText.text.toString().isBlank()) {
            ageEditTextTextInput.error = requiredFieldError
            result = false
        }
        if (btnMetric.isChecked) {
            if (metricHeightEditText.text.toString().isBlank()) {
                metricHeightLayout.error = requiredFieldError
                result = false
            }
        }
        if (btnBritish.isChecked) {
            if (feetEditText.text.toString().isBlank()) {
                feetTextInputLayout.error = requiredError
                result = false
            }
        }

        if (currentWeightEditText.text.toString().isBlank()) {
            weightTextInputLayout.error = requiredFieldError
            result = false
        }
        // Blank inches become "0" whatever the result and in either mode. This setText runs the
        // watcher again, and "0" passes the cap check.
        if (inchesEditText.text.toString().isBlank()) {
            inchesEditText.setText("0")
        }

        return result
    }

    /**
     * Listeners are detached before super.onDestroyView, while the view references still resolve.
     */
    override fun onDestroyView() {
        toggleButtonGroupMeasurementSystem.clearOnButtonCheckedListeners()
        toggleButtonGroupGender.clearOnButtonCheckedListeners()

        ageEditText.removeTextChangedListener(textWatcher)
        metricHeightEditText.removeTextChangedListener(textWatcher)
        feetEditText.removeTextChangedListener(textWatcher)
        currentWeightEditText.removeTextChangedListener(textWatcher)
        inchesEditText.removeTextChangedListener(textWatcher)

        super.onDestroyView()
    }

    /**
     * The group's listeners are removed around the programmatic check. Otherwise the check would
     * be reported to the view model as a gender chosen by the user.
     */
    private fun setGender(gender: Gender) {
        toggleButtonGroupGender.clearOnButtonCheckedListeners()

        when (gender) {
            Gender.MALE -> toggleButtonGroupGender.check(R.id.btnMale)
            Gender.FEMALE -> toggleButtonGroupGender.check(R.id.btnFemale)
        }

        toggleButtonGroupGender.addOnButtonCheckedListener(genderListener)
    }

    private fun goToNextStep() {
        KeyboardUtils.hideKeyboard(activity)
        findNavController().navigate(R.id.action_onBoardingFragment1_to_onBoardingFragment2)
    }

    /**
     * This uses the same detach, check and reattach pattern as setGender. It keeps a
     * profile-driven toggle from calling setMetricMeasurementSystem or setBritishMeasurementSystem
     * back on the view model.
     */
    private fun setMeasurementSystem(isMetricSystem: Boolean) {
        toggleButtonGroupMeasurementSystem.clearOnButtonCheckedListeners()

        if (isMetricSystem) {
            setMetricSystemUI()
        } else {
            setBritishSystemUI()
        }

        toggleButtonGroupMeasurementSystem.addOnButtonCheckedListener(measurementSystemListener)
    }

    /**
     * The toggle group also reports the button being unchecked. Acting only on isChecked means
     * each user switch is handled once.
     */
    private val measurementSystemListener =
        MaterialButtonToggleGroup.OnButtonCheckedListener { _: MaterialButtonToggleGroup, checkedId: Int, isChecked: Boolean ->
            if (isChecked) {
                when (checkedId) {
                    R.id.btnMetric -> viewModel.setMetricMeasurementSystem()
                    R.id.btnBritish -> viewModel.setBritishMeasurementSystem()
                }
            }
        }

    /**
     * Only the height layout's visibility and the weight suffix change. Field contents are left as
     * they are, to be refilled from the profile observer.
     */
    private fun setMetricSystemUI() {
        toggleButtonGroupMeasurementSystem.check(R.id.btnMetric)

        KeyboardUtils.hideKeyboard(activity)

        metricHeightLayout.visibility = View.VISIBLE
        britishHeightLayout.visibility = View.GONE
        weightTextInputLayout.suffixText = metricWeightSuffix
    }

    private fun setBritishSystemUI() {
        toggleButtonGroupMeasurementSystem.check(R.id.btnBritish)

        KeyboardUtils.hideKeyboard(activity)

        metricHeightLayout.visibility = View.GONE
        britishHeightLayout.visibility = View.VISIBLE
        weightTextInputLayout.suffixText = britishWeightSuffix
    }

    /**
     * Nothing is shown if the fragment has no context. The dismiss listener runs for both OK and
     * cancel. It marks the age field, focuses it, selects its text and opens the keyboard so the
     * user can retype.
     */
    private fun showAgeDialog() {
        context?.let { context ->
            val builder = AlertDialog.Builder(context, R.style.BaseDialogTheme)
            builder.setTitle(R.string.age_restrictions_title)
            builder.setMessage(R.string.age_restrictions_text)
            builder.setPositiveButton(R.string.ok) { _, _ -> }
            builder.setOnDismissListener{
                ageEditTextTextInput.error = ageFieldError
                ageEditText.requestFocus()
                ageEditText.selectAll()
                KeyboardUtils.showKeyboard(ageEditText)
            }
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Losing focus is a second trigger for the button check, alongside the text watcher.
     */
    private val onFocusChangeListener = View.OnFocusChangeListener { _, focus ->
        if (!focus) {
            setNextButtonEnabledDisabled()
        }
    }

    /**
     * Fields are identified with === against each field's current Editable, not by content. Two
     * fields with equal text are still told apart.
     */
    private val textWatcher = object : SimpleTextWatcherImpl() {
        override fun afterTextChanged(s: Editable) {

            // The edited field is the one whose text is the changed Editable
            when {
                s === ageEditText.text -> {
                    if (ageEditTextTextInput.error != null) {
                        ageEditTextTextInput.error = null
                    }
                }
                s === metricHeightEditText.text -> {
                    if (metricHeightLayout.error != null) {
                        metricHeightLayout.error = null
                    }
                }
                // Feet and inches share this branch, and both errors are cleared together when the
                // feet layout holds one. An empty inches field returns early after the button
                // check, even when the edit was in feet.
                s === feetEditText.text || s === inchesEditText.text -> {

                    if (feetTextInputLayout.error != null) {
                        feetTextInputLayout.error = null
                        inchesTextInputLayout.error = null
                    }

                    val value = inchesEditText.text.toString()
                    if (value.isEmpty()) {
                        setNextButtonEnabledDisabled()
                        return
                    } else {
                        // Inches are capped at 11
                        try {
                            // Typing "15" replaces the text with "11" and moves the cursor to the
                            // end. The replacement runs this watcher again, and "11" is not above
                            // 11, so it stops there. Non-numeric or overlong input makes toInt
                            // throw, and that is logged.
                            if (value.toInt() > 11) {
                                inchesEditText.setText("11")
                                inchesEditText.setSelection(inchesEditText.text?.length ?: 0)
                            }
                        } catch (t: Throwable) {
                            L.e(t)
                        }
                    }
                }
                s === currentWeightEditText.text -> {
                    if (weightTextInputLayout.error != null) {
                        weightTextInputLayout.error = null
                    }

                    // An empty weight returns early after updating the button.
                    val decimal = currentWeightEditText.text.toString()
                    val initialLength = decimal.length
                    if (initialLength == 0) {
                        setNextButtonEnabledDisabled()
                        return
                    }

                    // The watcher's own setText runs this branch again with the new text, so the
                    // text is replaced only when the returned string differs.
                    val res = StringUtils.perfectDecimal(decimal, 3, 1)

                    if (res != decimal) {
                        currentWeightEditText.setText(res)
                        // Selection is moved to the end because setText would otherwise leave the
                        // cursor at the start.
                        currentWeightEditText.setSelection(currentWeightEditText.text?.length ?: 0)
                    }
                }
            }

            // This is reached by every branch that did not return early, including edits the when
            // does not match.
            setNextButtonEnabledDisabled()
        }
    }

    /**
     * This works like the measurement listener. Only the newly checked button updates the view
     * model's gender.
     */
    private val genderListener =
        MaterialButtonToggleGroup.OnButtonCheckedListener { _: MaterialButtonToggleGroup, checkedId: Int, isChecked: Boolean ->
            if (isChecked) {
                when (checkedId) {
                    R.id.btnMale -> viewModel.setGender(Gender.MALE)
                    R.id.btnFemale -> viewModel.setGender(Gender.FEMALE)
                }
            }
        }
}
