/*
 * Collects weekly training hours and illnesses for an onboarding step, writes each choice into the
 * onboarding view model, and redraws the buttons whenever that view model publishes profile data.
 * Hour taps go straight to the view model. Illness taps go through a listener that keeps "None"
 * exclusive and then rebuilds the whole illness list in sendValues. Both the illness listener and
 * the profile observer detach the illness listener while they change buttons in code, so those
 * changes do not re-enter it. The next button only asks the view model to advance, and leaving the
 * screen waits for finishOnboardingEvent.
 */
package com.rallelio.workout.ui.onboarding.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.rallelio.workout.R
import com.rallelio.workout.analytics.AnalyticsEvent
import com.rallelio.workout.projectmodel.enums.Illnesses
import com.rallelio.workout.projectmodel.enums.WorkoutHoursPerWeek
import com.rallelio.workout.ui.connecttv.ConnectTvActivity
import com.rallelio.workout.ui.onboarding.OnboardingViewModel
import com.rallelio.workout.utils.ui.SingleToggleButton
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class OnBoardingFragment3 : Fragment() {

/**
 * Koin's sharedViewModel scopes this to the host activity, so the fragment works on the same
 * instance as the activity's other users of OnboardingViewModel.
 */
private val viewModel: OnboardingViewModel by sharedViewModel()

/**
 * Kept as a property because the listener removes and re-adds itself by reference, and the profile
 * observer does the same; it is assigned in onViewCreated before anything adds it.
 */
private lateinit var onIllnessButtonCheckedListener: MaterialButtonToggleGroup.OnButtonCheckedListener

override fun onCreateView(
	inflater: LayoutInflater,
	container: ViewGroup?,
	savedInstanceState: Bundle?
): View? {
	return inflater.inflate(R.layout.fragment_onboarding3, container, false)
}

@SuppressWarnings("ComplexMethod")
override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
	super.onViewCreated(view, savedInstanceState)

	requireView().findViewById<MaterialButtonToggleGroup>(R.id.toggleButtonGroupTrainHours)
		.addOnButtonCheckedListener { _, checkedId, isChecked ->
	if (isChecked) {
		// Only checked events are handled, so unchecking a button leaves the last hours value in
		// the view model; an id outside these four is ignored.
		when (checkedId) {
			R.id.btnTrainHoursMoreThanSix -> viewModel.setWorkingHours(WorkoutHoursPerWeek.MORE_THAN_SIX)
			R.id.btnTrainHoursThreeSix -> viewModel.setWorkingHours(WorkoutHoursPerWeek.THREE_SIX)
			R.id.btnTrainHoursZero -> viewModel.setWorkingHours(WorkoutHoursPerWeek.ZERO)
			R.id.btnTrainHoursZeroThree -> viewModel.setWorkingHours(WorkoutHoursPerWeek.ZERO_THREE)
		}
	}
	}

	// "None" excludes every other illness; with nothing selected "None" gets checked again
	onIllnessButtonCheckedListener = object : MaterialButtonToggleGroup.OnButtonCheckedListener {
	override fun onButtonChecked(
		group: MaterialButtonToggleGroup,
		checkedId: Int,
		isChecked: Boolean
	) {
		// Detached first because setting isChecked below would fire this same listener again from
		// inside itself.
		requireView().findViewById<MaterialButtonToggleGroup>(R.id.toggleButtonGroupIllness)
			.removeOnButtonCheckedListener(onIllnessButtonCheckedListener)
		// Example: Diabetes is checked and the user checks None, so Diabetes is unchecked and
		// sendValues sends [NONE].
		if (checkedId == R.id.btnIllnessNone && isChecked) {
		if (requireView().findViewById<MaterialButton>(R.id.btnIllnessCardiovascularDiseases).isChecked) { requireView().findViewById<MaterialButton>(R.id.btnIllnessCardiovascularDiseases).isChecked = false
		}

		if (requireView().findViewById<MaterialButton>(R.id.btnIllnessDiabetes).isChecked) { requireView().findViewById<MaterialButton>(R.id.btnIllnessDiabetes).isChecked = false }

		if (requireView().findViewById<MaterialButton>(R.id.btnIllnessDizziness).isChecked) { requireView().findViewById<MaterialButton>(R.id.btnIllnessDizziness).isChecked = false }

		} else if (!requireView().findViewById<MaterialButton>(R.id.btnIllnessCardiovascularDiseases).isChecked &&
		!requireView().findViewById<MaterialButton>(R.id.btnIllnessDiabetes).isChecked &&
		!requireView().findViewById<MaterialButton>(R.id.btnIllnessDizziness).isChecked) {
		// Reached when no illness is checked, including right after the user unchecks None itself,
		// so None comes back on.
		if (!requireView().findViewById<MaterialButton>(R.id.btnIllnessNone).isChecked) { requireView().findViewById<MaterialButton>(R.id.btnIllnessNone).isChecked = true
		}
		} else if (requireView().findViewById<MaterialButton>(R.id.btnIllnessNone).isChecked) { requireView().findViewById<MaterialButton>(R.id.btnIllnessNone).isChecked = false }

		// Runs after the exclusivity fix-up, so it reads the final button states rather than the
		// raw tap.
		sendValues()

		requireView().findViewById<MaterialButtonToggleGroup>(R.id.toggleButtonGroupIllness)
		.addOnButtonCheckedListener(onIllnessButtonCheckedListener)
	}
	}

	// True shows the progress bar and false removes it from layout with GONE.
	viewModel.showProgressEvent.observe(viewLifecycleOwner, Observer {
	if (it) requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
	else requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
	})

	// Every button is cleared first, so the screen shows only what the data holds; the illness
	// listener is off, so no exclusivity rule runs and nothing is sent back. Example: illnesses
	// [DIABETES, NONE] leaves both Diabetes and None checked, and null illnesses leaves all four
	// unchecked.
	viewModel.userProfileData.observe(viewLifecycleOwner, Observer {
	requireView().findViewById<MaterialButtonToggleGroup>(R.id.toggleButtonGroupIllness)
		.removeOnButtonCheckedListener(onIllnessButtonCheckedListener)

	requireView().findViewById<MaterialButton>(R.id.btnIllnessNone).isChecked = false
	requireView().findViewById<MaterialButton>(R.id.btnIllnessCardiovascularDiseases).isChecked = false
	requireView().findViewById<MaterialButton>(R.id.btnIllnessDiabetes).isChecked = false
	requireView().findViewById<MaterialButton>(R.id.btnIllnessDizziness).isChecked = false

		if (it.illnesses != null) {
			for (i in it.illnesses!!) {
				when (i) {
					Illnesses.CARDIOVASCULAR_DESEASES -> {
						requireView().findViewById<MaterialButton>(R.id.btnIllnessCardiovascularDiseases).isChecked = true
					}

					Illnesses.DIABETES -> {
						requireView().findViewById<MaterialButton>(R.id.btnIllnessDiabetes).isChecked = true
					}

					Illnesses.DIZZINESS -> {
						requireView().findViewById<MaterialButton>(R.id.btnIllnessDizziness).isChecked = true
					}

						else -> {
							// Any value other than the three named illnesses, such as NONE, checks
							// the None button.
							requireView().findViewById<MaterialButton>(R.id.btnIllnessNone).isChecked = true
						}
					}
				}
			}

			// Re-added whether or not illnesses was null.
			requireView().findViewById<MaterialButtonToggleGroup>(R.id.toggleButtonGroupIllness)
				.addOnButtonCheckedListener(onIllnessButtonCheckedListener)

			// All four hour buttons are cleared before the stored value is checked, so at most one
			// stays checked; a null workoutHours leaves none checked.
			requireView().findViewById<SingleToggleButton>(R.id.btnTrainHoursZero).isChecked = false

			requireView().findViewById<SingleToggleButton>(R.id.btnTrainHoursZeroThree).isChecked = false
			requireView().findViewById<SingleToggleButton>(R.id.btnTrainHoursThreeSix).isChecked = false
			requireView().findViewById<SingleToggleButton>(R.id.btnTrainHoursMoreThanSix).isChecked = false

			if (it.workoutHours != null) {
				when (it.workoutHours) {
					WorkoutHoursPerWeek.ZERO -> {
						requireView().findViewById<SingleToggleButton>(R.id.btnTrainHoursZero).isChecked = true
				}
				WorkoutHoursPerWeek.ZERO_THREE -> {
					requireView().findViewById<SingleToggleButton>(R.id.btnTrainHoursZeroThree).isChecked = true
				}

				WorkoutHoursPerWeek.THREE_SIX -> {
					requireView().findViewById<SingleToggleButton>(R.id.btnTrainHoursThreeSix).isChecked = true
				}

				WorkoutHoursPerWeek.MORE_THAN_SIX -> {
					requireView().findViewById<SingleToggleButton>(R.id.btnTrainHoursMoreThanSix).isChecked = true
				}

				else -> {
				}
			}
		}
	})

	// First attachment; the profile observer removes and re-adds it each time it redraws.
	requireView().findViewById<MaterialButtonToggleGroup>(R.id.toggleButtonGroupIllness)
		.addOnButtonCheckedListener(onIllnessButtonCheckedListener)

	// Navigation is not done here; it happens only when the view model emits
	// finishOnboardingEvent.
	requireView().findViewById<MaterialButton>(R.id.nextButton).setOnClickListener { viewModel.onNextStep3() }

	viewModel.finishOnboardingEvent.observe(viewLifecycleOwner, Observer {
		goToNextScreen()
	})
	}

	/**
	 * The analytics event is tracked even if the fragment has no context, in which case no
	 * activity is started and the host is not finished.
	 */
	private fun goToNextScreen() {
	viewModel.trackEvent(AnalyticsEvent.NEXT_ONBOARDING_STEP_3)
	context?.let { ctx ->
		ConnectTvActivity.startActivityOutside(ctx)
		activity?.finish()
	}
	}

	/**
	 * A checked None wins and gives [NONE]; otherwise the checked illnesses are added in a fixed
	 * order, e.g. Diabetes and Dizziness give [DIABETES, DIZZINESS], and nothing checked gives an
	 * empty list.
	 */
	private fun sendValues() {
	val illnessList = mutableListOf<Illnesses>()

	if (requireView().findViewById<MaterialButton>(R.id.btnIllnessNone).isChecked) {
		illnessList.add(Illnesses.NONE)
	} else {
		if (requireView().findViewById<MaterialButton>(R.id.btnIllnessCardiovascularDiseases).isChecked) {
			illnessList.add(Illnesses.CARDIOVASCULAR_DESEASES)
		}
		if (requireView().findViewById<MaterialButton>(R.id.btnIllnessDiabetes).isChecked) {
			illnessList.add(Illnesses.DIABETES)
		}
		if (requireView().findViewById<MaterialButton>(R.id.btnIllnessDizziness).isChecked) {
			illnessList.add(Illnesses.DIZZINESS)
		}
	}

	viewModel.setIllnesses(illnessList)
	}
}
