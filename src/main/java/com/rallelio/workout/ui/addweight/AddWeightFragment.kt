/*
 * Lets the user enter their current weight, tidies the input as they type, checks it when the
 * keyboard's Done action fires and then passes it to AddWeightViewModel. The view model drives the
 * screen through LiveData. The stored profile fills the field and chooses the kg or lbs suffix.
 * Its other events show a field error, a toast, a progress bar, a reach-goal dialog or the goal
 * editor, or close the screen. The text watcher is added in onViewCreated and removed in
 * onDestroyView, and the suffix and error strings are read in onViewCreated, so they are usable
 * only while the view exists.
 */
package com.rallelio.workout.ui.addweight

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.rallelio.workout.R
import com.rallelio.workout.ui.usergoals.edit.EditUserGoalsActivity
import com.rallelio.workout.utils.StringUtils
import com.rallelio.workout.utils.ui.KeyboardUtils
import com.rallelio.workout.utils.ui.SimpleTextWatcherImpl

import org.koin.androidx.viewmodel.ext.android.viewModel

class AddWeightFragment : Fragment() {

    /**
     * Obtained through Koin's viewModel delegate, so it is created lazily on first use in
     * onViewCreated.
     */
    private val viewModel by viewModel<AddWeightViewModel>()

    /**
     * Read from resources in onViewCreated; these are lateinit, so reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var metricWeightSuffix: String
    private lateinit var britishWeightSuffix: String
    private lateinit var requiredFieldError: String

    private val textWatcher: SimpleTextWatcherImpl = object : SimpleTextWatcherImpl() {
        override fun afterTextChanged(s: Editable) {
            // Only react to changes of the weight field's own text
            if (requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).text === s) {
                // Any error shown by validation or by the view model is cleared as soon as the
                // user edits the field.
                if (requireView().findViewById<TextInputLayout>(R.id.weightTextInputLayout).error != null) {
                    requireView().findViewById<TextInputLayout>(R.id.weightTextInputLayout).error = null
                }
                val currentInput: String = requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).text.toString()
                if (currentInput.isEmpty()) {
                    return
                }
                // The typed text goes through StringUtils.perfectDecimal with 3 and 1. Only when
                // the result differs is the field rewritten. That setText fires this watcher
                // again, and the second pass sees the rewritten text.
                val perfectInput = StringUtils.perfectDecimal(currentInput, 3, 1)
                if (perfectInput != currentInput) {
                    requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).setText(perfectInput)
                    // setText moves the cursor to the start, so it is put back at the end of the
                    // new text; an empty text gives position 0.
                    requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).setSelection(requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).text?.length ?: 0)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_weight, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        metricWeightSuffix = getString(R.string.kg)
        britishWeightSuffix = getString(R.string.lbs)
        requiredFieldError = getString(R.string.required_field)
        requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).requestFocus()
        requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).addTextChangedListener(textWatcher)
        requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendValue()
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs after sendValue.
            return@setOnEditorActionListener false
        }
        // setText here also runs the text watcher. selectAll makes the first keystroke replace the
        // loaded weight.
        viewModel.userProfileData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            if (it.isMetricSystem) {
                requireView().findViewById<TextInputLayout>(R.id.weightTextInputLayout).suffixText = metricWeightSuffix
            } else {
                requireView().findViewById<TextInputLayout>(R.id.weightTextInputLayout).suffixText = britishWeightSuffix
            }
            requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).setText(it.weight)
            requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).selectAll()
        })
        // The view model can reject a value that passed local checks; it reuses the same
        // incorrect-value message.
        viewModel.weightErrorEvent.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            requireView().findViewById<TextInputLayout>(R.id.weightTextInputLayout).error = getString(R.string.incorrect_value)
        })
        viewModel.noInternet.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        })
        viewModel.errorUpdateData.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
        })
        viewModel.showProgress.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            if (it) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
        // Each of these events ends the screen by finishing the host activity, not just this
        // fragment.
        viewModel.finishScreen.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            activity?.finish()
        })
        viewModel.showReachGoal.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            showReachGoalDialog()
        })
        viewModel.showNewGoal.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            showNewGoalScreen()
        })
    }

    private fun showNewGoalScreen() {
        // When the fragment is detached, context is null and nothing happens.
        val context = context ?: return
        EditUserGoalsActivity.startActivity(context)
        activity?.finish()
    }

    /**
     * The dialog cannot be dismissed by back or by an outside tap. The positive button hands
     * control to the view model through setNewGoalClick, and the negative button closes the
     * screen.
     */
    private fun showReachGoalDialog() {
        val context = context ?: return
        val builder = androidx.appcompat.app.AlertDialog.Builder(context, R.style.BaseDialogTheme)
        builder.setTitle(R.string.reach_goal_title)
        builder.setMessage(R.string.reach_goal_text)
        builder.setPositiveButton(R.string.reach_goal_primary_button) { _, _ -> viewModel.setNewGoalClick() }
        builder.setNegativeButton(R.string.reach_goal_secondary_button) { _, _ -> activity?.finish() }
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()
    }

    private fun sendValue() {
        // The keyboard is hidden before validation. The view model receives only text that passed
        // validation.
        KeyboardUtils.hideKeyboard(activity)
        if (validateFieldsAndShowError()) {
            viewModel.setWeight(requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).text.toString())
        }
    }

    private fun validateFieldsAndShowError(): Boolean {
        var valid = true
        if (requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).text.toString().isBlank()) {
            requireView().findViewById<TextInputLayout>(R.id.weightTextInputLayout).error = requiredFieldError
            valid = false
        }
        // Only a filled-in field is parsed, so a blank one keeps the required-field error.
        if (valid) try {
            requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).text.toString().toDouble()
        } catch (t: Throwable) {
            requireView().findViewById<TextInputLayout>(R.id.weightTextInputLayout).error = getString(R.string.incorrect_value)
            return false
        }
        return valid
    }

    override fun onDestroyView() {
        // Removed before super while the view still exists. The same watcher object is added again
        // if the view is recreated.
        requireView().findViewById<TextInputEditText>(R.id.currentWeightEditText).removeTextChangedListener(textWatcher)
        super.onDestroyView()
    }
}
