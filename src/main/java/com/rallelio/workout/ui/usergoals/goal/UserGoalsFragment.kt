/*
 * Shows the user's goal by making one of three goal layouts (weight, stay fit, power) visible,
 * chosen by the goalType of the profile the view model publishes. Taps on any layout go to the
 * view model, and the edit screen starts only when openEditScreen emits. Error and no-internet
 * signals become short toasts. The view model is asked to refresh on every resume, so the profile
 * observer can redraw after the user returns from editing.
 */
package com.rallelio.workout.ui.usergoals.goal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.textview.MaterialTextView
import com.rallelio.workout.R
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.projectmodel.enums.GoalType
import com.rallelio.workout.ui.usergoals.edit.EditUserGoalsActivity
import com.rallelio.workout.utils.TimeUtils
import org.koin.androidx.viewmodel.ext.android.getViewModel

class UserGoalsFragment : Fragment() {

    /**
     * Resolved through Koin on first access, which happens in onViewCreated; the lazy delegate
     * then keeps that instance for the fragment's lifetime.
     */
    private val viewModel: UserGoalsViewModel by lazy {
        getViewModel<UserGoalsViewModel>()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_goals, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clicks only notify the view model; navigation happens in the openEditScreen observer,
        // not here.
        requireView().findViewById<LinearLayout>(R.id.goalWeightLayout).setOnClickListener {
            viewModel.goalWeightClick()
        }
        requireView().findViewById<LinearLayout>(R.id.goalPowerLayout).setOnClickListener {
            viewModel.goalPowerClick()
        }
        requireView().findViewById<LinearLayout>(R.id.goalStayFitLayout).setOnClickListener {
            viewModel.goalStayFitClick()
        }

        // Observers tied to viewLifecycleOwner get values only while the view is at least started
        // and are removed in onDestroyView. The requireView calls in the handlers therefore always
        // find a view, and a recreated view does not stack duplicate observers.
        viewModel.openEditScreen.observe(viewLifecycleOwner, Observer { openEditScreen() })

        viewModel.showError.observe(viewLifecycleOwner, Observer {
            context?.let { Toast.makeText(it, R.string.error, Toast.LENGTH_SHORT).show() }
        })
        viewModel.showNoInternetError.observe(viewLifecycleOwner, Observer {
            context?.let { Toast.makeText(it, R.string.no_internet_connection, Toast.LENGTH_SHORT).show() }
        })
        viewModel.userProfile.observe(viewLifecycleOwner, Observer {
            // A null goalType leaves all three goal layouts as they are.
            it.goalType?.let { type ->
                when (type) {
                    // Each branch sets the visibility of all three layouts, so after any non-null
                    // goalType exactly one goal layout is shown.
                    GoalType.WEIGHT -> showWeightGoal(it)
                    GoalType.STAY_FIT -> showStayFitGoal()
                    GoalType.POWER -> showPowerGoal()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from EditUserGoalsActivity, so refresh is
        // called again rather than only once at view creation.
        viewModel.refresh()
    }

    //region Screen manipulations
    private fun showWeightGoal(userProfile: IUserProfile) {
        requireView().findViewById<LinearLayout>(R.id.goalWeightLayout).visibility = View.VISIBLE
        //initialWeight
        userProfile.initialWeight.let {
            // For initial, current and target weight alike, a null or empty string clears the
            // text. Otherwise the raw string goes into a kg or pounds label chosen by
            // isMetricSystem, with no unit conversion, so "80" reads as 80 in either unit.
            if (it.isNullOrEmpty()) {
                requireView().findViewById<MaterialTextView>(R.id.tvInitialWeight).text =
                        ""
            } else {
                if (userProfile.isMetricSystem) {
                    requireView().findViewById<MaterialTextView>(R.id.tvInitialWeight).text =
                            getString(R.string.initial_weight_kg, userProfile.initialWeight)
                } else {
                    requireView().findViewById<MaterialTextView>(R.id.tvInitialWeight).text =
                            getString(R.string.initial_weight_pounds, userProfile.initialWeight)

                }
            }
        }
        //weight
        userProfile.weight.let {
            if (it.isNullOrEmpty()) {
                requireView().findViewById<MaterialTextView>(R.id.tvCurrentWeight).text = ""
            } else {
                if (userProfile.isMetricSystem) {
                    requireView().findViewById<MaterialTextView>(R.id.tvCurrentWeight).text =
                            getString(R.string.current_weight_kg, userProfile.weight)
                } else {
                    requireView().findViewById<MaterialTextView>(R.id.tvCurrentWeight).text =
                            getString(R.string.current_weight_pounds, userProfile.weight)

                }
            }
        }
        //targetWeight
        userProfile.targetWeight.let {
            if (it.isNullOrEmpty()) {
                requireView().findViewById<MaterialTextView>(R.id.tvTargetWeight).text = ""
            } else {
                if (userProfile.isMetricSystem) {
                    requireView().findViewById<MaterialTextView>(R.id.tvTargetWeight).text =
                            getString(R.string.target_weight_kg, userProfile.targetWeight)
                } else {
                    requireView().findViewById<MaterialTextView>(R.id.tvTargetWeight).text =
                            getString(R.string.target_weight_pounds, userProfile.targetWeight)
                }
            }
        }
        //deadline
        userProfile.deadline.let {
            // A missing deadline, or one that is zero or negative, shows no_value without
            // consulting TimeUtils.
            if (it == null || it <= 0) {
                requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text =
                        getString(R.string.no_value)
                return@let
            }

            // Time left is shown in the first unit with a positive count: days first, hours only
            // when days is exactly 0, seconds only when hours is also 0. For example, if
            // getDaysToDate returns 0 and getHoursToDate returns 5, the text becomes
            // hours_to_deadline with "5".
            val daysToDate = TimeUtils.getDaysToDate(it)
            if (daysToDate != null && daysToDate > 0) {
                requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text =
                        getString(R.string.days_to_deadline, daysToDate.toString())
            } else if (daysToDate == null || daysToDate != 0L) {
                requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text =
                        getString(R.string.no_value)
                return@let
            } else {
                val hoursToDate = TimeUtils.getHoursToDate(it)
                if (hoursToDate != null && hoursToDate > 0) {
                    requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text =
                            getString(R.string.hours_to_deadline, hoursToDate.toString())
                } else if (hoursToDate == null || hoursToDate != 0L) {
                    requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text =
                            getString(R.string.no_value)
                    return@let
                } else {
                    // Seconds is the last unit, so a zero, negative or null count here shows
                    // no_value.
                    val secondsToDate = TimeUtils.getSecondsToDate(it)
                    if (secondsToDate != null && secondsToDate > 0) {
                        requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text =
                                getString(R.string.seconds_to_deadline, secondsToDate.toString())
                    } else {
                        requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text =
                                getString(R.string.no_value)
                    }
                }
            }
        }


        // The return@let calls above leave only the deadline block, so these two lines always run
        // and hide the other goal layouts.
        requireView().findViewById<LinearLayout>(R.id.goalPowerLayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.goalStayFitLayout).visibility = View.GONE
    }

    /**
     * Only visibility changes here; no profile values are written into the stay-fit or power
     * layouts.
     */
    private fun showStayFitGoal() {
        requireView().findViewById<LinearLayout>(R.id.goalWeightLayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.goalPowerLayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.goalStayFitLayout).visibility = View.VISIBLE
    }

    private fun showPowerGoal() {
        requireView().findViewById<LinearLayout>(R.id.goalWeightLayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.goalPowerLayout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.goalStayFitLayout).visibility = View.GONE
    }

    private fun openEditScreen() {
        // The Intent carries no goal data, and the start is skipped when the fragment has no
        // context.
        context?.let { EditUserGoalsActivity.startActivity(it) }
    }
    //endregion
}
