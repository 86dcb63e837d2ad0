/*
 * Lets the user choose a weight, stay-fit or power goal and send it to EditUserGoalsViewModel; the
 * weight goal also takes current and target weights and a deadline. The profile LiveData fills the
 * form and sets selectedDate, the toggle group switches which goal layout is visible, and the date
 * picker rewrites selectedDate. On submit, the form is checked locally and then the view model
 * method for the checked button is called. The view model replies through event LiveData that set
 * field errors, show toasts or a confirmation dialog, or finish the activity. The shared text
 * watcher is added to both weight fields in onViewCreated and removed from them in onDestroyView.
 */
package com.rallelio.workout.ui.usergoals.edit

import android.content.DialogInterface
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.rallelio.workout.R
import com.rallelio.workout.network.response.WorkoutData
import com.rallelio.workout.projectmodel.enums.GoalType
import com.rallelio.workout.utils.StringUtils
import com.rallelio.workout.utils.TimeUtils
import com.rallelio.workout.utils.ui.KeyboardUtils
import com.rallelio.workout.utils.ui.RangeValidator
import com.rallelio.workout.utils.ui.SimpleTextWatcherImpl

import java.util.Calendar
import java.util.TimeZone

import kotlinx.android.synthetic.main.fragment_edit_user_goals.*

import org.koin.androidx.viewmodel.ext.android.getViewModel

class EditUserGoalsFragment : Fragment() {

    /**
     * Resolved through Koin on first access, which happens in onViewCreated when the observers are
     * registered.
     */
    private val viewModel: EditUserGoalsViewModel by lazy {
        getViewModel<EditUserGoalsViewModel>()
    }
    private lateinit var metricWeightSuffix: String
    private lateinit var britishWeightSuffix: String
    private lateinit var requiredFieldError: String

    /**
     * The deadline in epoch milliseconds. 0 means not chosen, and validation treats any value <= 0
     * as a missing deadline for the weight goal.
     */
    private var selectedDate: Long = 0

    /**
     * Taken from TimeUtils.toUTC on the current time. nextDayTimeInMillis below is the raw local
     * Calendar value plus one day and does not go through toUTC.
     */
    private var currTimeInMillis: Long = 0
    private var nextDayTimeInMillis: Long = 0

    /**
     * Both weight fields use this one watcher, and the identity check (===) on the Editable finds
     * which field changed. Any edit clears that field's error. A non-empty value is then
     * normalised by StringUtils.perfectDecimal(text, 3, 1).
     */
    private val textWatcher = object : SimpleTextWatcherImpl() {
        override fun afterTextChanged(s: Editable) {
            if (targetWeightEditText.text === s) {
                if (targetWeightTextInputLayout.error != null) {
                    targetWeightTextInputLayout.error = null
                }
                val currentWeight = "${targetWeightEditText.text}"
                // An empty field is left as it is, so the user can clear it; its error has already
                // been cleared.
                if (currentWeight.isEmpty()) return
                val newValue = StringUtils.perfectDecimal(currentWeight, 3, 1)
                if (newValue != currentWeight) {
                    // setText calls afterTextChanged again. The recursion stops because the
                    // normalised text then equals newValue.
                    targetWeightEditText.setText(newValue)
                    // setText moves the cursor back to the start, so it is placed at the end to
                    // keep typing natural.
                    targetWeightEditText.setSelection(targetWeightEditText.text?.length ?: 0)
                }
            } else if (currentWeightEditText.text === s) {
                if (weightTextInputLayout.error != null) {
                    weightTextInputLayout.error = null
                }
                val currentWeight = "${currentWeightEditText.text}"
                // Same early return and normalisation as the target field.
                if (currentWeight.isEmpty()) return
                val newValue = StringUtils.perfectDecimal(currentWeight, 3, 1)
                if (newValue != currentWeight) {
                    currentWeightEditText.setText(newValue)
                    currentWeightEditText.setSelection(currentWeightEditText.text?.length ?: 0)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_edit_user_goals, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        metricWeightSuffix = getString(R.string.kg)
        britishWeightSuffix = getString(R.string.lbs)
        requiredFieldError = getString(R.string.required_field)
        // apply changes currDate itself, so currTimeInMillis must be read before the day is added.
        // Reading it afterwards would also make it tomorrow.
        val currDate = Calendar.getInstance()
        currTimeInMillis = TimeUtils.toUTC(currDate.timeInMillis, TimeZone.getDefault())
        val nextDayDate = currDate.apply { add(Calendar.DAY_OF_YEAR, 1) }
        nextDayTimeInMillis = nextDayDate.timeInMillis

        setupGoalButton.setOnClickListener {
            sendValues()
        }
        // Observers registered here get their values once the view lifecycle starts, after the
        // toggle listener below exists. So check() also switches the visible layout.
        viewModel.userProfile.observe(viewLifecycleOwner, Observer { userProfile ->
            if (userProfile.isMetricSystem) {
                weightTextInputLayout.suffixText = metricWeightSuffix
                targetWeightTextInputLayout.suffixText = metricWeightSuffix
            } else {
                weightTextInputLayout.suffixText = britishWeightSuffix
                targetWeightTextInputLayout.suffixText = britishWeightSuffix
            }
            // The current weight is always filled in. The target weight is filled only for a
            // weight goal.
            currentWeightEditText.setText(userProfile.weight)
            userProfile.goalType?.let { goalType ->
                when (goalType) {
                    GoalType.WEIGHT -> {
                        toggleButtonGroupGoal.check(R.id.btnGoalWeight)
                        if (userProfile.targetWeight != null) {
                            targetWeightEditText.setText(userProfile.targetWeight)
                        } else {
                            targetWeightEditText.setText("")
                        }
                        val deadline = userProfile.deadline
                        // A stored deadline is kept only when it is positive. For example, a null
                        // or 0 deadline becomes tomorrow.
                        selectedDate = if (deadline != null && deadline > 0) deadline else nextDayTimeInMillis
                    }
                    GoalType.STAY_FIT -> {
                        toggleButtonGroupGoal.check(R.id.btnGoalStayFit)
                        selectedDate = nextDayTimeInMillis
                    }
                    GoalType.POWER -> {
                        toggleButtonGroupGoal.check(R.id.btnGoalPower)
                        selectedDate = nextDayTimeInMillis
                    }
                }
            } ?: run {
                selectedDate = nextDayTimeInMillis
            }
            if (selectedDate == 0L) {
                selectedDate = nextDayTimeInMillis
            }
            // Every profile update replaces the deadline label, so a date picked earlier in the
            // picker is overwritten on the screen and in selectedDate.
            val date = TimeUtils.DATE_FORMAT.format(selectedDate)
            dateView.text = date
        })
        // The view model can report a missing deadline on its own, so the same toast and focus as
        // the local check are used here.
        viewModel.deadlineNotSetErrorEvent.observe(viewLifecycleOwner, Observer {
            Toast.makeText(context, R.string.deadline_error, Toast.LENGTH_SHORT).show()
            setDeadlineLayout.requestFocus()
        })
        viewModel.weightErrorEvent.observe(viewLifecycleOwner, Observer {
            weightTextInputLayout.error = getString(R.string.are_you_sure)
        })
        viewModel.targetErrorEvent.observe(viewLifecycleOwner, Observer {
            targetWeightTextInputLayout.error = getString(R.string.are_you_sure)
        })
        viewModel.weightEqualsErrorEvent.observe(viewLifecycleOwner, Observer {
            targetWeightTextInputLayout.error = getString(R.string.weight_equals_error)
        })
        // Finishes the host activity, which closes this screen after a successful save.
        viewModel.finishScreen.observe(viewLifecycleOwner, Observer {
            activity?.finish()
        })
        viewModel.showError.observe(viewLifecycleOwner, Observer {
            context?.run {
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
            }
        })
        viewModel.showNoInternetError.observe(viewLifecycleOwner, Observer {
            context?.run {
                Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
            }
        })
        // The view model sends the WorkoutData to resubmit if the user accepts losing goal
        // progress.
        viewModel.showProgressLostDialogEvent.observe(viewLifecycleOwner, Observer {
            showProgressLostDialog(it)
        })
        // Unchecked events are ignored, so each switch reacts only to the newly checked button.
        toggleButtonGroupGoal.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            when (checkedId) {
                R.id.btnGoalWeight -> setGoalWeight()
                R.id.btnGoalStayFit -> setGoalStayFit()
                R.id.btnGoalPower -> setGoalPower()
            }
        }
        setDeadlineLayout.setOnClickListener {
            showDatePicker()
        }
        targetWeightEditText.addTextChangedListener(textWatcher)
        currentWeightEditText.addTextChangedListener(textWatcher)
    }

    /**
     * The watchers are detached while the views still exist. Otherwise a retained fragment would
     * keep them attached to dead views.
     */
    override fun onDestroyView() {
        targetWeightEditText.removeTextChangedListener(textWatcher)
        currentWeightEditText.removeTextChangedListener(textWatcher)
        super.onDestroyView()
    }

    /**
     * The keyboard is hidden first so that errors and toasts are not covered. If validation fails,
     * nothing is sent. If no goal button is checked, nothing is sent either.
     */
    private fun sendValues() {
        KeyboardUtils.hideKeyboard(activity)
        if (validateFieldsAndShowError()) {
            if (btnGoalWeight.isChecked) {
                // Only the weight goal passes data. It sends both weights as raw text and the
                // deadline in milliseconds.
                viewModel.setGoalWeight(
                    "${targetWeightEditText.text}",
                    "${currentWeightEditText.text}",
                    selectedDate
                )
            } else if (btnGoalStayFit.isChecked) {
                viewModel.setGoalStayFit()
            } else if (btnGoalPower.isChecked) {
                viewModel.setGoalPower()
            }
        }
    }

    /**
     * Every check runs without stopping early, so both empty weight fields show their errors
     * together. Goals other than weight always pass.
     */
    private fun validateFieldsAndShowError(): Boolean {
        var isValid = true
        if (btnGoalWeight.isChecked) {
            if ("${targetWeightEditText.text}".isBlank()) {
                isValid = false
                targetWeightTextInputLayout.error = requiredFieldError
            }
        }
        if (btnGoalWeight.isChecked) {
            if ("${currentWeightEditText.text}".isBlank()) {
                isValid = false
                weightTextInputLayout.error = requiredFieldError
            }
        }
        // For the weight goal selectedDate is normally at least tomorrow, so this check matters
        // only if the deadline was never set.
        if (btnGoalWeight.isChecked && selectedDate <= 0L) {
            isValid = false
            Toast.makeText(context, R.string.deadline_error, Toast.LENGTH_SHORT).show()
            setDeadlineLayout.requestFocus()
        }
        return isValid
    }

    private fun showDatePicker() {
        val builder = MaterialDatePicker.Builder.datePicker()
        builder.setTheme(R.style.DatePickerTheme)
        val constraints = CalendarConstraints.Builder()
        // With no deadline chosen, the picker opens at tomorrow and preselects it. Otherwise it
        // uses the stored date.
        if (selectedDate == 0L) {
            builder.setSelection(nextDayTimeInMillis)
            constraints.setOpenAt(nextDayTimeInMillis)
        } else {
            constraints.setOpenAt(selectedDate)
            builder.setSelection(selectedDate)
        }
        // the selectable range spans ten years (in milliseconds)
        constraints.setStart(currTimeInMillis)
        // 315_360_000_000 ms is 3650 days × 86,400,000 ms per day, counted from the current UTC
        // time.
        constraints.setEnd(currTimeInMillis + 315_360_000_000L)
        // RangeValidator gets the current time as the lower bound and tomorrow plus the same 3650
        // days as the upper bound.
        constraints.setValidator(RangeValidator(currTimeInMillis, 315_360_000_000L + nextDayTimeInMillis))

        builder.setCalendarConstraints(constraints.build())
        builder.setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
        builder.setTitleText(getString(R.string.set_a_deadline))
        val materialDatePicker = builder.build()
        materialDatePicker.addOnPositiveButtonClickListener {
            // The picker returns its selection as a Long in milliseconds. It is stored as the new
            // deadline and shown at once.
            selectedDate = it as Long
            dateView.text = TimeUtils.DATE_FORMAT.format(selectedDate)
        }
        // The picker's toString() is used as the fragment tag.
        materialDatePicker.show(parentFragmentManager, materialDatePicker.toString())
    }

    // region goals
    private fun setGoalWeight() {
        // Each of these three methods shows exactly one goal layout and hides the other two.
        powerLayout.visibility = View.GONE
        stayFitLayout.visibility = View.GONE
        weightLayout.visibility = View.VISIBLE
    }

    private fun setGoalStayFit() {
        powerLayout.visibility = View.GONE
        stayFitLayout.visibility = View.VISIBLE
        weightLayout.visibility = View.GONE
    }

    private fun setGoalPower() {
        powerLayout.visibility = View.VISIBLE
        stayFitLayout.visibility = View.GONE
        weightLayout.visibility = View.GONE
    }

    private fun showProgressLostDialog(workoutData: WorkoutData) {
        // Without a context no dialog is shown, and the goal change stays pending in the view
        // model.
        context?.let {
            val dialog = AlertDialog.Builder(it, R.style.BaseDialogTheme)
                .setTitle(R.string.goal_progress_lost_title)
                .setMessage(R.string.goal_progress_lost_text)
                .setPositiveButton(R.string.goal_progress_lost_positive_btn) { _: DialogInterface, _: Int ->
                    viewModel.updateWorkoutData(workoutData)
                }
                .setNegativeButton(R.string.goal_progress_lost_negative_btn) { _, _ ->
                    //nothing
                }.create()
            // Only the positive button resubmits through updateWorkoutData. The negative button
            // just dismisses the dialog.
            dialog.show()
        }
    }
    //endregion
}
