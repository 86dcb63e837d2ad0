/*
 * Collects a heart rate typed by the user and passes it to HeartRateViewModel, which accepts it,
 * rejects it as out of range, or ends the screen. The fragment only reacts to the view model's
 * three events: it shows a range error, finishes the host activity, or launches the workout video
 * activity again. Back presses open a quit confirmation, and an error on the input is cleared once
 * the text changes.
 */
package com.rallelio.workout.ui.workout.heartrate

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.rallelio.workout.R
import com.rallelio.workout.network.response.workout.WorkoutAction
import com.rallelio.workout.ui.workout.video.VideoScreenNextAction
import com.rallelio.workout.ui.workout.video.WorkoutVideoActivity
import com.rallelio.workout.utils.ui.SimpleTextWatcherImpl

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class HeartRateFragment : Fragment() {
    companion object {
        private const val ACTION_KEY = "ACTION_KEY"

        fun newInstance(action: WorkoutAction): HeartRateFragment {
            val fragment = HeartRateFragment()
            val args = Bundle()
            // The action is kept in the arguments bundle so it survives recreation, and the
            // viewModel delegate reads it back under the same key.
            args.putSerializable(ACTION_KEY, action)
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * Koin creates the view model lazily with the action as its parameter. Arguments must have
     * been set by newInstance, or the non-null assertion throws on first access.
     */
    private val viewModel: HeartRateViewModel by viewModel {
        parametersOf(arguments!!.getSerializable(ACTION_KEY) as WorkoutAction)
    }


    /**
     * The callback is enabled from the start, so every back press opens the quit dialog instead of
     * closing the screen.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            showQuitDialog()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_heart_rate, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Because it is tied to viewLifecycleOwner, the callback is dropped when the view is
        // destroyed and registered again if the view is recreated.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedCallback)
        requireView().findViewById<TextInputEditText>(R.id.heartRateEditText).addTextChangedListener(textWatcher)
        requireView().findViewById<TextInputEditText>(R.id.heartRateEditText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    // Empty or non-numeric text makes toInt throw, and the catch turns that into a
                    // format error. A parsed number goes to the view model, which checks its
                    // range.
                    val inputHeartRate = requireView().findViewById<TextInputEditText>(R.id.heartRateEditText).text.toString().toInt()
                    viewModel.onHeartRateEntered(inputHeartRate)
                } catch (ex: Throwable) {
                    requireView().findViewById<TextInputLayout>(R.id.heartRateEditTextTextInput).error = getString(R.string.heart_rate_error)
                }
            }
            // Returning false leaves the Done action unconsumed, so the keyboard's default
            // handling still runs.
            return@setOnEditorActionListener false
        }
        requireView().findViewById<MaterialButton>(R.id.countAgainButton).setOnClickListener { viewModel.onCountAgainClick() }

        viewModel.showHeartRateRangeError.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextInputLayout>(R.id.heartRateEditTextTextInput).error = getString(R.string.wrong_pulse_range)
        })
        viewModel.finishScreen.observe(viewLifecycleOwner, Observer {
            activity?.finish()
        })
        // The next action is OPEN_HEART_RATE. The view model emits finishScreen right after this
        // event, so this screen closes behind the new activity.
        viewModel.startHeartRate.observe(viewLifecycleOwner, Observer { action ->
            context?.let {ctx ->
                WorkoutVideoActivity.startActivity(ctx, action, VideoScreenNextAction.OPEN_HEART_RATE)
            }
        })
    }

    private fun showQuitDialog() {
        context?.let {
            // Continue only dismisses the dialog. Quit reports to the view model, which then emits
            // finishScreen.
            val dialog = AlertDialog.Builder(it, R.style.BaseDialogTheme)
                    .setTitle(R.string.quitTitle)
                    .setMessage(R.string.quitText)
                    .setPositiveButton(R.string.continueBtnText) { _, _ ->
                    }
                    .setNegativeButton(R.string.quitBtnText) { _, _ ->
                        viewModel.userRequestedQuit()
                    }
                    .create()
            dialog.show()

        }
    }

    // Clears a shown error as soon as the heart rate input is edited
    private val textWatcher = object : SimpleTextWatcherImpl() {
        override fun afterTextChanged(text: Editable) {
            // The reference comparison makes sure that only edits to this field's own Editable
            // clear the error.
            if (requireView().findViewById<TextInputEditText>(R.id.heartRateEditText).text === text) {
                if (requireView().findViewById<TextInputLayout>(R.id.heartRateEditTextTextInput).error != null) {
                    requireView().findViewById<TextInputLayout>(R.id.heartRateEditTextTextInput).error = null
                }
            }
        }
    }

    override fun onDestroyView() {
        // The listener is removed before super.onDestroyView while the view still exists, so
        // requireView does not throw here.
        requireView().findViewById<TextInputEditText>(R.id.heartRateEditText).removeTextChangedListener(textWatcher)
        super.onDestroyView()
    }
}
