/*
 * Shows the user's profile form (name, age, height, weight, gender, illnesses) and keeps it in
 * step with a view model that is shared with the host activity. In onViewCreated the fragment
 * attaches text watchers and toggle listeners and observes the view model's LiveData. Incoming
 * values fill the fields, and error events mark them invalid. User edits flow back through the
 * saveGender, saveIllnesses and saveTextFields calls. The form is read only when the view model
 * fires requestDataFromUIEvent, and only after the empty-field check passes. Listeners are
 * detached while checks are set in code, so that filling the form does not echo the values
 * straight back as saves.
 */
package com.rallelio.workout.ui.userprofile

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.button.MaterialButtonToggleGroup
import com.rallelio.workout.R
import com.rallelio.workout.projectmodel.enums.Gender
import com.rallelio.workout.projectmodel.enums.Illnesses
import com.rallelio.workout.utils.L
import com.rallelio.workout.utils.StringUtils
import com.rallelio.workout.utils.ui.KeyboardUtils
import com.rallelio.workout.utils.ui.SimpleTextWatcherImpl
import kotlinx.android.synthetic.main.fragment_user_profile.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class UserProfileFragment : Fragment() {

    /**
     * These lateinit strings are resolved in onViewCreated, so reading any of them before that
     * point throws UninitializedPropertyAccessException.
     */
    private lateinit var metricWeightSuffix : String
    private lateinit var britishWeightSuffix : String
    private lateinit var requiredFieldError : String
    private lateinit var requiredError : String
    private lateinit var validationError : String
    private lateinit var ageFieldError : String
    /**
     * This is lateinit rather than a val so the lambda assigned to it can remove and re-add itself
     * by name.
     */
    private lateinit var onIllnessButtonCheckedListener : MaterialButtonToggleGroup.OnButtonCheckedListener

    /**
     * Saves only on the checked transition, so unchecking a button records nothing. It is attached
     * only from setGender, after the initial check has been applied.
     */
    private val genderListener = MaterialButtonToggleGroup.OnButtonCheckedListener { _, checkedId, isChecked ->
        if (isChecked) {
            when (checkedId) {
                R.id.btnFemale -> viewModel.saveGender(Gender.FEMALE)
                R.id.btnMale -> viewModel.saveGender(Gender.MALE)
            }
        }
    }

    /**
     * Koin's sharedViewModel scopes this instance to the host activity, so other fragments of that
     * activity see the same state and events.
     */
    private val viewModel: UserProfileViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_user_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        metricWeightSuffix = getString(R.string.kg)
        britishWeightSuffix = getString(R.string.lbs)
        requiredFieldError = getString(R.string.required_field)
        requiredError = getString(R.string.required)
        validationError = getString(R.string.are_you_sure)
        ageFieldError = getString(R.string.age_restrictions_error)

        // A single watcher serves every field and tells them apart by Editable identity inside
        // afterTextChanged.
        nameEditText.addTextChangedListener(textWatcher)
        ageEditText.addTextChangedListener(textWatcher)
        metricHeightEditText.addTextChangedListener(textWatcher)
        feetEditText.addTextChangedListener(textWatcher)
        inchesEditText.addTextChangedListener(textWatcher)
        currentWeightEditText.addTextChangedListener(textWatcher)

        // "None" excludes the other illnesses; with nothing selected, "None" is checked again
        onIllnessButtonCheckedListener = MaterialButtonToggleGroup.OnButtonCheckedListener { group, checkedId, isChecked ->
            group.removeOnButtonCheckedListener(onIllnessButtonCheckedListener)
            // Example: checking None while Diabetes is on unchecks Diabetes, and the list sent is
            // [NONE].
            if (checkedId == R.id.btnIllnessNone && isChecked) {
                if (btnIllnessCardiovascularDiseases.isChecked) {
                    btnIllnessCardiovascularDiseases.isChecked = false
                }
                if (btnIllnessDiabetes.isChecked) {
                    btnIllnessDiabetes.isChecked = false
                }
                if (btnIllnessDizziness.isChecked) {
                    btnIllnessDizziness.isChecked = false
                }
            } else {
                if (btnIllnessCardiovascularDiseases.isChecked
                        || btnIllnessDiabetes.isChecked
                        || btnIllnessDizziness.isChecked) {
                    if (btnIllnessNone.isChecked) {
                        btnIllnessNone.isChecked = false
                    }
                } else if (!btnIllnessNone.isChecked) {
                    btnIllnessNone.isChecked = true
                }

            }
            sendIllnessesValues()
            toggleButtonGroupIllness.addOnButtonCheckedListener(onIllnessButtonCheckedListener)
        }

        toggleButtonGroupIllness.addOnButtonCheckedListener(onIllnessButtonCheckedListener)

        viewModel.isMetricSystem.observe(viewLifecycleOwner, Observer { isMetric ->
            if (isMetric)
                setMetricSystemUI()
            else
                setBritishSystemUI()
        })

        // The form is read only on this event, and only when every required field is filled in.
        viewModel.requestDataFromUIEvent.observe(viewLifecycleOwner, Observer {
            if (validateEmptyFieldsAndShowError()) {
                // toInt throws NumberFormatException for non-digit or overflowing age text. The
                // catch turns that, or any failure inside saveTextFields, into a toast.
                try {
                    // A null unit value counts as British here.
                    if (viewModel.isMetricSystem.value == true) {
                        viewModel.saveTextFields(nameEditText.text.toString(),
                                ageEditText.text.toString().toInt(),
                                metricHeightEditText.text.toString(),
                                currentWeightEditText.text.toString()
                        )
                    } else {
                        // British height is sent as "feet,inches", for example "5,11". A blank
                        // inches field has already been set to "0" by the validation, giving
                        // "5,0".
                        viewModel.saveTextFields(nameEditText.text.toString(),
                                ageEditText.text.toString().toInt(),
                                "${feetEditText.text.toString()},${inchesEditText.text}",
                                currentWeightEditText.text.toString())
                    }
                } catch (t: Throwable) {
                    Toast.makeText(context,
                            R.string.fieldsError,
                            Toast.LENGTH_SHORT).show()
                }
            }
        })

        viewModel.userName.observe(viewLifecycleOwner, Observer { name ->
            if (name.isNullOrEmpty()) {
                nameEditText.setText("")
            } else {
                nameEditText.setText(name)
                // Moves the cursor to the end of the set text. The elvis operator yields 0 if text
                // is null.
                nameEditText.setSelection(nameEditText.text?.length ?: 0)
            }
        })

        viewModel.userHeightMetric.observe(viewLifecycleOwner, Observer { height ->
            if (height.isNullOrEmpty()) {
                metricHeightEditText.setText("")
            } else {
                metricHeightEditText.setText(height)
                metricHeightEditText.setSelection(metricHeightEditText.text?.length ?: 0)
            }
        })

        // Metric and British weight share one field, so whichever LiveData emits last decides what
        // it shows.
        viewModel.userWeightMetric.observe(viewLifecycleOwner, Observer { weight ->
            if (weight == null) {
                currentWeightEditText.setText("")
            } else {
                currentWeightEditText.setText(weight)
                currentWeightEditText.setSelection(weight.length)
            }
        })

        viewModel.userHeightBrit.observe(viewLifecycleOwner, Observer { heightData ->
            if (heightData != null) {
                feetEditText.setText(heightData.first)
                feetEditText.setSelection(feetEditText.text?.length ?: 0)
                inchesEditText.setText(heightData.second)
                inchesEditText.setSelection(inchesEditText.text?.length ?: 0)
            } else {
                feetEditText.setText("")
                inchesEditText.setText("")
            }
        })

        viewModel.userWeightBrit.observe(viewLifecycleOwner, Observer { weight ->
            if (weight == null) {
                currentWeightEditText.setText("")
            } else {
                currentWeightEditText.setText(weight)
                currentWeightEditText.setSelection(currentWeightEditText.text?.length ?: 0)
            }
        })

        viewModel.age.observe(viewLifecycleOwner, Observer { age ->
            if (age == null) {
                ageEditText.setText("")
            } else {
                ageEditText.setText(age.toString())
                ageEditText.setSelection(ageEditText.text?.length ?: 0)
            }
        })

        viewModel.gender.observe(viewLifecycleOwner, Observer { gender ->
            if (gender != null)
                setGender(gender)
        })

        // With the listener detached, every button is reset first and then set from the list, so
        // none of these programmatic changes is sent back to the view model.
        viewModel.illnesses.observe(viewLifecycleOwner, Observer { illnessList ->
            toggleButtonGroupIllness.removeOnButtonCheckedListener(onIllnessButtonCheckedListener)
            // A null or empty list shows None.
            btnIllnessNone.isChecked = illnessList == null || illnessList.isEmpty()
            btnIllnessCardiovascularDiseases.isChecked = false
            btnIllnessDiabetes.isChecked = false
            btnIllnessDizziness.isChecked = false
            if (illnessList != null) {
                for (i in illnessList) {
                    when (i) {
                        Illnesses.CARDIOVASCULAR_DESEASES -> btnIllnessCardiovascularDiseases.isChecked = true
                        Illnesses.DIABETES -> btnIllnessDiabetes.isChecked = true
                        Illnesses.DIZZINESS -> btnIllnessDizziness.isChecked = true
                        else -> btnIllnessNone.isChecked = true
                    }
                }
            }
            toggleButtonGroupIllness.addOnButtonCheckedListener(onIllnessButtonCheckedListener)
        })

        // The dialog sets the age error once it is dismissed.
        viewModel.minAgeErrorEvent.observe(viewLifecycleOwner, Observer {
            showAgeDialog()
        })

        viewModel.heightMetricErrorEvent.observe(viewLifecycleOwner, Observer {
            metricHeightLayout.error = validationError
        })

        viewModel.heightBritishErrorEvent.observe(viewLifecycleOwner, Observer {
            feetTextInputLayout.error = validationError
            inchesTextInputLayout.error = ""
        })

        viewModel.weightErrorEvent.observe(viewLifecycleOwner, Observer {
            weightTextInputLayout.error = validationError
        })
    }

    /**
     * Marks every blank required field instead of stopping at the first one, and returns true only
     * when none is blank. With a null unit value, neither height field is checked.
     */
    private fun validateEmptyFieldsAndShowError() : Boolean {
        var errorOccurred = false

        if (nameEditText.text.toString().isBlank()) {
            nameEditTextTextInput.error = requiredFieldError
            errorOccurred = true
        }

        if (ageEditText.text.toString().isBlank()) {
            ageEditTextTextInput.error = requiredFieldError
            errorOccurred = true
        }

        if (viewModel.isMetricSystem.value == true && metricHeightEditText.text.toString().isBlank()) {
            metricHeightLayout.error = requiredFieldError
            errorOccurred = true
        }

        if (viewModel.isMetricSystem.value == false && feetEditText.text.toString().isBlank()) {
            feetTextInputLayout.error = requiredError
            errorOccurred = true
        }

        if (currentWeightEditText.text.toString().isBlank()) {
            weightTextInputLayout.error = requiredFieldError
            errorOccurred = true
        }

        // This runs in both unit modes. It fills a blank inches field with "0" before the British
        // height string is built, and the setText also fires the text watcher.
        if (inchesEditText.text.toString().isBlank()) {
            inchesEditText.setText("0")
        }
        return !errorOccurred
    }

    /**
     * Clearing the gender listeners means a later setGender starts from no listener.
     */
    override fun onDestroyView() {
        toggleButtonGroupGender.clearOnButtonCheckedListeners()
        ageEditText.removeTextChangedListener(textWatcher)
        metricHeightEditText.removeTextChangedListener(textWatcher)
        feetEditText.removeTextChangedListener(textWatcher)
        currentWeightEditText.removeTextChangedListener(textWatcher)
        inchesEditText.removeTextChangedListener(textWatcher)
        super.onDestroyView()
    }

    /**
     * This property initializes when the fragment is constructed, so it already exists when
     * onViewCreated attaches it.
     */
    private val textWatcher = object : SimpleTextWatcherImpl() {
        // The edited field is the one whose text is the changed Editable
        override fun afterTextChanged(s: Editable) {
            when {
                s === ageEditText.text -> {
                    if (ageEditTextTextInput.error != null) {
                        ageEditTextTextInput.error = null
                    }
                }
                s === nameEditText.text -> {
                    if (nameEditTextTextInput.error != null) {
                        nameEditTextTextInput.error = null
                    }
                }
                s === metricHeightEditText.text -> {
                    if (metricHeightLayout.error != null) {
                        metricHeightLayout.error = null
                    }
                }
                // Editing feet or inches always clears the inches error, but the feet error only
                // when feet changed.
                s === feetEditText.text || s === inchesEditText.text -> {
                    if (s === feetEditText.text && feetTextInputLayout.error != null) {
                        feetTextInputLayout.error = null
                    }
                    inchesTextInputLayout.error = null
                    if (inchesEditText.text.toString().isEmpty()) {
                        return
                    }
                    try {
                        // Inches are capped at 11: typing "15" becomes "11". The setText re-enters
                        // this watcher, which then sees 11 and stops.
                        if (inchesEditText.text.toString().toInt() > 11) {
                            inchesEditText.setText("11")
                            inchesEditText.setSelection(inchesEditText.text?.length ?: 0)
                            return
                        }
                    } catch (t: Throwable) {
                        L.e(t)
                        return
                    }
                }
                s === currentWeightEditText.text -> {
                    if (weightTextInputLayout.error != null) {
                        weightTextInputLayout.error = null
                    }
                    val text = currentWeightEditText.text.toString()
                    if (text.isEmpty()) {
                        return
                    }
                    // When the helper returns different text, the field is replaced and the cursor
                    // moved to the end. That setText re-enters this branch with the new text.
                    val perfectText = StringUtils.perfectDecimal(text, 3,1)
                    if (perfectText != text) {
                        currentWeightEditText.setText(perfectText)
                        currentWeightEditText.setSelection(currentWeightEditText.text?.length ?: 0)
                    }
                }


            }
        }
    }

    /**
     * The two unit layouts toggle visibility rather than being rebuilt, so text in the hidden
     * height fields is kept.
     */
    private fun setMetricSystemUI() {
        KeyboardUtils.hideKeyboard(activity)
        metricHeightLayout.visibility = View.VISIBLE
        britishHeightLayout.visibility = View.GONE
        weightTextInputLayout.suffixText = metricWeightSuffix
    }

    private fun setBritishSystemUI() {
        // The keyboard is hidden on each unit switch, including the first emission after the view
        // is created.
        KeyboardUtils.hideKeyboard(activity)
        metricHeightLayout.visibility = View.GONE
        britishHeightLayout.visibility = View.VISIBLE
        weightTextInputLayout.suffixText = britishWeightSuffix
    }

    private fun showAgeDialog() {
        // Returns without a dialog when the fragment is not attached to a context.
        val ctx : Context = context ?: return
        val builder = AlertDialog.Builder(ctx, R.style.BaseDialogTheme)
        builder.setTitle(R.string.age_restrictions_title)
        builder.setMessage(R.string.age_restrictions_text)
        // The OK button only dismisses; the follow-up work is in the dismiss listener.
        builder.setPositiveButton(R.string.ok){ _, _ -> }
        // This runs on any dismissal, whether OK, back or outside touch. It flags the age field,
        // selects its text and opens the keyboard so the age can be retyped.
        builder.setOnDismissListener{
            ageEditTextTextInput.error = ageFieldError
            ageEditText.requestFocus()
            ageEditText.selectAll()
            KeyboardUtils.showKeyboard(ageEditText)
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun setGender(gender: Gender) {
        // Removing the listeners before check() keeps the programmatic selection from calling
        // saveGender again.
        toggleButtonGroupGender.clearOnButtonCheckedListeners()
        when (gender) {
            Gender.MALE -> toggleButtonGroupGender.check(R.id.btnMale)
            Gender.FEMALE -> toggleButtonGroupGender.check(R.id.btnFemale)
        }
        toggleButtonGroupGender.addOnButtonCheckedListener(genderListener)
    }

    /**
     * None takes priority: when it is checked, the list is [NONE] whatever else is on. Otherwise,
     * with all three illnesses checked, the list is [CARDIOVASCULAR_DESEASES, DIABETES,
     * DIZZINESS].
     */
    private fun sendIllnessesValues() {
        val illnessList = ArrayList<Illnesses>()
        if (btnIllnessNone.isChecked) {
            illnessList.add(Illnesses.NONE)
        } else {
            if (btnIllnessCardiovascularDiseases.isChecked) {
                illnessList.add(Illnesses.CARDIOVASCULAR_DESEASES)
            }
            if (btnIllnessDiabetes.isChecked) {
                illnessList.add(Illnesses.DIABETES)
            }
            if (btnIllnessDizziness.isChecked) {
                illnessList.add(Illnesses.DIZZINESS)
            }
        }
        viewModel.saveIllnesses(illnessList)
    }
}
