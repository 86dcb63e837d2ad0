/*
 * Runs the onboarding step where the user picks a goal (power, stay fit or weight) and, for the
 * weight goal, enters current weight, target weight and a deadline. All data and events come from
 * an OnboardingViewModel shared through the activity: its profile LiveData fills the form, its
 * error events mark fields, and its goToStep3Event triggers navigation. One text watcher and one
 * focus listener normalize the weight input and keep the next button's enabled state current.
 * Tapping next validates locally and hands the values to the view model, which decides whether to
 * move on.
 */
package com.rallelio.workout.ui.onboarding.fragments

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigation.fragment.findNavController
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.rallelio.workout.R
import com.rallelio.workout.analytics.AnalyticsEvent
import com.rallelio.workout.projectmodel.enums.GoalType
import com.rallelio.workout.ui.onboarding.OnboardingViewModel
import com.rallelio.workout.utils.StringUtils
import com.rallelio.workout.utils.TimeUtils
import com.rallelio.workout.utils.ui.KeyboardUtils
import com.rallelio.workout.utils.ui.RangeValidator
import com.rallelio.workout.utils.ui.SimpleTextWatcherImpl
import java.util.Calendar
import java.util.TimeZone
import kotlinx.android.synthetic.main.fragment_onboarding2.*
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

class OnBoardingFragment2 : Fragment() {

    /**
     * Scoped to the activity as ViewModelStoreOwner, so every fragment in the onboarding flow that
     * asks the same way gets this same instance; created lazily on first use in onViewCreated.
     */
    private val viewModel: OnboardingViewModel by lazy {
        getSharedViewModel(OnboardingViewModel::class, null, { activity as ViewModelStoreOwner }, null)
    }

    /**
     * Deadline in epoch millis; 0 means none chosen yet, and the observers and date picker replace
     * it with nextDayTimeInMillis.
     */
    private var selectedDate: Long = 0L
    private var currTimeInMillis: Long = 0L
    private var nextDayTimeInMillis: Long = 0L

    private lateinit var requiredFieldError: String
    private lateinit var metricWeightSuffix: String
    private lateinit var britishWeightSuffix: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        metricWeightSuffix = getString(R.string.kg)
        britishWeightSuffix = getString(R.string.lbs)
        requiredFieldError = getString(R.string.required_field)

        // Recomputed each time the view is created: currTimeInMillis is the current time passed
        // through TimeUtils.toUTC, and nextDayTimeInMillis is the calendar's own time one day
        // later.
        Calendar.getInstance().let {
            currTimeInMillis = TimeUtils.toUTC(it.timeInMillis, TimeZone.getDefault())
            it.add(Calendar.DAY_OF_YEAR, 1)
            nextDayTimeInMillis = it.timeInMillis
        }

        viewModel.showProgressEvent.observe(viewLifecycleOwner, Observer {
            if (it) {
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
            }
        })

        // Navigation waits for the view model's event rather than happening on the button click.
        viewModel.goToStep3Event.observe(viewLifecycleOwner, Observer {
            goToNextStep()
        })

        // Setting text here runs the text watcher, and check() on the toggle group runs the
        // checked listener registered below, which switches the visible layout.
        viewModel.userProfileData.observe(viewLifecycleOwner, Observer { userProfile ->
            if (userProfile.isMetricSystem) {
                weightTextInputLayout.suffixText = metricWeightSuffix
                targetWeightTextInputLayout.suffixText = metricWeightSuffix
            } else {
                weightTextInputLayout.suffixText = britishWeightSuffix
                targetWeightTextInputLayout.suffixText = britishWeightSuffix
            }
            currentWeightEditText.setText(userProfile.weight)

            when (userProfile.goalType) {
                GoalType.POWER -> toggleButtonGroupGoal.check(R.id.btnGoalPower)

                GoalType.STAY_FIT -> toggleButtonGroupGoal.check(R.id.btnGoalStayFit)

                GoalType.WEIGHT -> {
                    toggleButtonGroupGoal.check(R.id.btnGoalWeight)
                    if (userProfile.targetWeight != null) {
                        targetWeightEditText.setText(userProfile.targetWeight)
                    } else {
                        targetWeightEditText.setText("")
                    }
                    // A missing or non-positive stored deadline falls back to tomorrow.
                    selectedDate = userProfile.deadline ?: 0L
                    if (selectedDate <= 0L) {
                        selectedDate = nextDayTimeInMillis
                    }
                }
                else -> Unit
            }
            // Non-weight goals keep any earlier date or get tomorrow, so the date view never shows
            // the 0 placeholder.
            if (selectedDate <= 0L) {
                selectedDate = nextDayTimeInMillis
            }
            dateView.text = TimeUtils.DATE_FORMAT.format(selectedDate)
            // Run last, after both fields and the goal button have been restored.
            setNextButtonEnabledDisabled(currentWeightEditText.text.toString(), targetWeightEditText.text.toString())
        })

        // The toast alone may be missed, so focus also moves to the deadline row.
        viewModel.deadlineNotSetErrorEvent.observe(viewLifecycleOwner, Observer {
            Toast.makeText(context, R.string.deadline_error, Toast.LENGTH_SHORT).show()
            setDeadlineLayout.requestFocus()
        })

        // These errors stay until the text watcher clears them on the next edit of the field.
        viewModel.weightEqualsErrorEvent.observe(viewLifecycleOwner, Observer {
            targetWeightTextInputLayout.error = getString(R.string.weight_equals_error)
        })

        viewModel.weightErrorEvent.observe(viewLifecycleOwner, Observer {
            weightTextInputLayout.error = getString(R.string.are_you_sure)
        })

        viewModel.targetErrorEvent.observe(viewLifecycleOwner, Observer {
            targetWeightTextInputLayout.error = getString(R.string.are_you_sure)
        })

        nextButton.setOnClickListener {
            sendValuesOnStep2()
        }

        // Fires for unchecks as well; only a check switches layouts, but the button state is
        // refreshed either way.
        toggleButtonGroupGoal.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                when (checkedId) {
                    R.id.btnGoalPower -> setGoalPower()
                    R.id.btnGoalStayFit -> setGoalStayFit()
                    R.id.btnGoalWeight -> setGoalWeight()
                }
            }
            setNextButtonEnabledDisabled(currentWeightEditText.text.toString(), targetWeightEditText.text.toString())
        }

        setDeadlineLayout.setOnClickListener {
            showDatePicker()
        }

        // The same watcher serves both fields; its branches tell them apart.
        targetWeightEditText.addTextChangedListener(textWatcher)
        currentWeightEditText.addTextChangedListener(textWatcher)

        // Losing focus re-checks the button state as a second trigger besides text changes.
        currentWeightEditText.setOnFocusChangeListener(onFocusChangeListener)
        targetWeightEditText.setOnFocusChangeListener(onFocusChangeListener)

        setNextButtonEnabledDisabled(currentWeightEditText.text.toString(), targetWeightEditText.text.toString())
    }


    // Clears the field error, trims the input to a valid decimal and refreshes the next button
    private val textWatcher = object : SimpleTextWatcherImpl() {
        override fun afterTextChanged(s: Editable) {
            // One watcher serves both fields, so the branch is picked by which field's text is the
            // changed Editable; two fields with the same text stay apart.
            when {
                s === targetWeightEditText.text -> {
                    if (targetWeightTextInputLayout.error != null) {
                        targetWeightTextInputLayout.error = null
                    }
                    // Empty text skips normalization and just disables the next button for the
                    // weight goal.
                    var weightTextValue = targetWeightEditText.text.toString()
                    if (weightTextValue.isEmpty()) {
                        setNextButtonEnabledDisabled(currentWeightEditText.text.toString(), weightTextValue)
                        return
                    }
                    // setText re-enters this watcher with the normalized text, which then equals
                    // itself, so the loop ends after one extra pass; the cursor is moved to the
                    // end because setText resets it.
                    weightTextValue = StringUtils.perfectDecimal(weightTextValue, 3, 1)
                    if (weightTextValue != targetWeightEditText.text.toString()) {
                        targetWeightEditText.setText(weightTextValue)
                        targetWeightEditText.setSelection(targetWeightEditText.text?.length ?: 0)
                    }
                    setNextButtonEnabledDisabled(currentWeightEditText.text.toString(), weightTextValue)
                }
                // Mirrors the target branch for the current weight field.
                s === currentWeightEditText.text -> {
                    if (weightTextInputLayout.error != null) {
                        weightTextInputLayout.error = null
                    }
                    var weightTextValue = currentWeightEditText.text.toString()
                    if (weightTextValue.isEmpty()) {
                        setNextButtonEnabledDisabled(weightTextValue, targetWeightEditText.text.toString())
                        return
                    }
                    weightTextValue = StringUtils.perfectDecimal(weightTextValue, 3, 1)
                    if (weightTextValue != currentWeightEditText.text.toString()) {
                        currentWeightEditText.setText(weightTextValue)
                        currentWeightEditText.setSelection(currentWeightEditText.text?.length ?: 0)
                    }
                    setNextButtonEnabledDisabled(weightTextValue, targetWeightEditText.text.toString())
                }
            }
        }
    }

    private val onFocusChangeListener =  object : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (!hasFocus) {
                setNextButtonEnabledDisabled(currentWeightEditText.text.toString(), targetWeightEditText.text.toString())
            }
        }
    }


    /**
     * The watcher is a fragment field that outlives the view, so it is detached here before the
     * views go away.
     */
    override fun onDestroyView() {
        targetWeightEditText.removeTextChangedListener(textWatcher)
        currentWeightEditText.removeTextChangedListener(textWatcher)
        super.onDestroyView()
    }

    /**
     * Example: with the power goal checked and both fields empty, isAnyFieldEmpty returns false
     * and the button is enabled.
     */
    private fun setNextButtonEnabledDisabled(current: String, target: String) {
        nextButton.isEnabled = !isAnyFieldEmpty(current, target)
    }


    /**
     * Only the weight goal needs input; isBlank also treats spaces-only text as empty.
     */
    private fun isAnyFieldEmpty(currentWeight: String, targetWeight: String): Boolean {
        return if (btnGoalWeight.isChecked) {
            currentWeight.isBlank() || targetWeight.isBlank()
        } else {
            false
        }
    }

    /**
     * When no goal button is checked, none of the branches runs and nothing is sent.
     */
    private fun sendValuesOnStep2() {
        KeyboardUtils.hideKeyboard(activity)
        if (validateFieldsAndShowError()) {
            when {
                btnGoalWeight.isChecked -> viewModel.setGoalWeight(targetWeightEditText.text.toString(), currentWeightEditText.text.toString(), selectedDate)
                btnGoalStayFit.isChecked -> viewModel.setGoalStayFit()
                btnGoalPower.isChecked -> viewModel.setGoalPower()
            }
        }
    }

    /**
     * Both fields are checked separately, so both errors can show at the same time.
     */
    private fun validateFieldsAndShowError(): Boolean {
        var shouldMoveNext = true

        if (btnGoalWeight.isChecked) {
            if (currentWeightEditText.text.toString().isBlank()) {
                shouldMoveNext = false
                weightTextInputLayout.error = requiredFieldError
            }

            if (targetWeightEditText.text.toString().isBlank()) {
                shouldMoveNext = false
                targetWeightTextInputLayout.error = requiredFieldError
            }
        }

        return shouldMoveNext
    }

    /**
     * The analytics event is sent before navigating.
     */
    private fun goToNextStep() {
        viewModel.trackEvent(AnalyticsEvent.NEXT_ONBOARDING_STEP_2)
        findNavController().navigate(R.id.action_onBoardingFragment2_to_onBoardingFragment3)
    }

    /**
     * Opens a calendar-mode picker at the current deadline, or at tomorrow when none is set.
     */
    private fun showDatePicker() {
        val builder = MaterialDatePicker.Builder.datePicker()
        val constraintsBuilder = CalendarConstraints.Builder()

        if (selectedDate == 0L) {
            builder.setSelection(nextDayTimeInMillis)
            constraintsBuilder.setOpenAt(nextDayTimeInMillis)
        } else {
            constraintsBuilder.setOpenAt(selectedDate)
            builder.setSelection(selectedDate)
        }

        constraintsBuilder.setStart(currTimeInMillis)
        // 31_536_000_000 ms is 365 days, so the end is 3,650 days after now, with no leap days
        // counted.
        constraintsBuilder.setEnd(currTimeInMillis + (10 * 31_536_000_000)) // Select a max date of 10 years
        // The validator's upper bound starts from nextDayTimeInMillis, so it reaches one day later
        // than the setEnd bound.
        constraintsBuilder.setValidator(RangeValidator(currTimeInMillis, nextDayTimeInMillis + (10 * 31_536_000_000))) // Select dates from today to 10 years
        builder.setCalendarConstraints(constraintsBuilder.build())
        builder.setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
        builder.setTitleText(getString(R.string.set_a_deadline))

        val picker = builder.build()
        // A date picker's selection arrives as a Long of UTC millis. It is kept only in
        // selectedDate and the date view until next is tapped.
        picker.addOnPositiveButtonClickListener(object : MaterialPickerOnPositiveButtonClickListener<Any?> {
            override fun onPositiveButtonClick(date: Any?) {
                selectedDate = date as Long
                dateView.text = TimeUtils.DATE_FORMAT.format(selectedDate)
            }
        })

        picker.show(parentFragmentManager, picker.toString())
    }

    /**
     * The keyboard stays open here because this goal needs the weight fields; the other two goals
     * hide it.
     */
    private fun setGoalWeight() {
        powerLayout.visibility = View.GONE
        stayFitLayout.visibility = View.GONE
        weightLayout.visibility = View.VISIBLE
    }

    private fun setGoalStayFit() {
        KeyboardUtils.hideKeyboard(activity)
        powerLayout.visibility = View.GONE
        stayFitLayout.visibility = View.VISIBLE
        weightLayout.visibility = View.GONE
    }

    private fun setGoalPower() {
        KeyboardUtils.hideKeyboard(activity)
        powerLayout.visibility = View.VISIBLE
        stayFitLayout.visibility = View.GONE
        weightLayout.visibility = View.GONE
    }
}
