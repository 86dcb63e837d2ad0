/*
 * Home screen fragment that sizes its cards to the available screen height, forwards button taps
 * to the Koin-provided view model, and renders what that view model publishes. Each tap calls a
 * view model method. The view model answers through LiveData that this fragment observes, either
 * to change what is shown (top status card, weight charts, rest timer) or to open another
 * activity. All state lives in the view model, and observers are bound to viewLifecycleOwner, so
 * they stop when the view is destroyed.
 */
package com.rallelio.workout.ui.main.home

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.rallelio.workout.R
import com.rallelio.workout.logic.WorkoutStatusType
import com.rallelio.workout.logic.WorkoutType
import com.rallelio.workout.projectmodel.TimerValue
import com.rallelio.workout.ui.addweight.AddWeightActivity
import com.rallelio.workout.ui.breath.BreathPracticeActivity
import com.rallelio.workout.ui.usergoals.edit.EditUserGoalsActivity
import com.rallelio.workout.ui.usergoals.goal.UserGoalsActivity
import com.rallelio.workout.ui.weightstat.UserWeightDetailsActivity
import com.rallelio.workout.ui.workout.WorkoutLogicActivity
import com.rallelio.workout.utils.L
import com.rallelio.workout.utils.TimeUtils
import org.koin.androidx.viewmodel.ext.android.viewModel

class HomeFragment : Fragment() {

    /**
     * Resolved lazily by Koin's viewModel delegate, so it is first created on first access, here
     * inside onViewCreated.
     */
    private val viewModel: HomeViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.fragment_home, container, false)
        context?.apply {
            // screenHeightDp is already in dp but the toolbar height arrives in pixels, so it is
            // converted before subtracting; e.g. 760dp screen, 56dp toolbar gives 704dp.
            val screenHeight = this.resources.configuration.screenHeightDp
            val toolBarHeight =
                pxToDp(getToolBarHeight(this))
            val dpHeight = screenHeight - toolBarHeight
            val startTrainingSessionLayout =
                view.findViewById<RelativeLayout>(R.id.startTrainingSessionLayout)
            val weightLayout =
                view.findViewById<RelativeLayout>(R.id.weightLayout)
            val breatheLayout =
                view.findViewById<RelativeLayout>(R.id.breatheLayout)
            val lockedStateLayout =
                view.findViewById<RelativeLayout>(R.id.lockedStateLayout)
            val haveSomeRestLayout =
                view.findViewById<RelativeLayout>(R.id.haveSomeRestLayout)
            // Only screens with at least 600dp left below the toolbar get resized cards; shorter
            // screens keep the heights from the layout XML.
            if (dpHeight >= 600) {
                // A third of the free height in pixels plus the truncated density. With 704dp at
                // density 2.75, integer division gives 234dp, then 234 * 2.75 = 643.5 truncates to
                // 643, and 643 + 2 = 645px.
                val densityLayoutHeight = dpToPx(dpHeight / 3) + Resources.getSystem().displayMetrics.density.toInt()
                val startTrainingSessionLayoutParam = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    densityLayoutHeight
                )
                // One params object is shared by all five cards, so every card gets the same
                // height and full width.
                startTrainingSessionLayout.layoutParams = startTrainingSessionLayoutParam
                weightLayout.layoutParams = startTrainingSessionLayoutParam
                breatheLayout.layoutParams = startTrainingSessionLayoutParam
                lockedStateLayout.layoutParams = startTrainingSessionLayoutParam
                haveSomeRestLayout.layoutParams = startTrainingSessionLayoutParam
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A full secondary track sits behind the primary progress that updateTimer sets.
        requireView().findViewById<ProgressBar>(R.id.progressBar).secondaryProgress = 100
        //bind views
        requireView().findViewById<MaterialButton>(R.id.startNowButton).setOnClickListener {
            // Tracking comes before the start request; the workout screen itself opens only when
            // startWorkoutScreen emits.
            viewModel.trackStartWorkout()
            viewModel.startWorkout()
        }

        // Unlike the other buttons, this one opens its activity directly without going through the
        // view model.
        requireView().findViewById<MaterialButton>(R.id.breatheButton).setOnClickListener {
            context?.let {
                BreathPracticeActivity.startActivity(it)
            }
        }

        requireView().findViewById<MaterialButton>(R.id.setupGoalButton).setOnClickListener {
            viewModel.setupGoal()
        }

        requireView().findViewById<MaterialButton>(R.id.weightDetailsButton).setOnClickListener {
            viewModel.weightDetails()
        }

        requireView().findViewById<MaterialButton>(R.id.addWeightButton).setOnClickListener {
            viewModel.addWeight()
        }

        //observers
        viewModel.weightSummary.observe(viewLifecycleOwner, Observer { data ->
            val lastWeight = data?.weightSummary?.lastWeight
            // There are four cases: both weights draws the two-bar chart; only the last weight
            // draws the single-value chart; only the previous weight, or no weight at all, hides
            // both. The chart is made INVISIBLE so it keeps its space, while the single-value
            // container is made GONE.
            if (lastWeight != null && data.weightSummary.previousWeight != null) {
                requireView().findViewById<BarChart>(R.id.chartWeight).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.singleChartWeightContainer).visibility = View.GONE
                // Visibility is switched before parsing, so if date parsing or chart setup throws,
                // the error is only logged and the chart is shown without being redrawn.
                try {
                    val lastWeightDate = TimeUtils.SERVER_DATE_FORMAT.parse(lastWeight.date)
                    val previousWeightDate = TimeUtils.SERVER_DATE_FORMAT.parse(data.weightSummary.previousWeight.date)

                    // If either parsed date is null, nothing is drawn.
                    previousWeightDate?.let { prevDate ->
                        lastWeightDate?.let { lastDate ->
                            val prevWeight = data.weightSummary.previousWeight.weight.toFloat()
                            val lastWeightValue = lastWeight.weight.toFloat()
                            // Stays null when the summary has no goal, and the delegate receives
                            // it that way.
                            val targetWeight = data.weightSummary.goal?.targetWeight?.toFloat()
                            // A new delegate is built and initialised on every emission, redrawing
                            // the chart from this summary alone.
                            BarChartDelegate(
                                requireView().findViewById(R.id.chartWeight),
                                data.isMetricSystem,
                                prevDate,
                                prevWeight,
                                lastDate,
                                lastWeightValue,
                                targetWeight
                            )
                                .init()
                        }
                    }
                } catch (errr: Throwable) {
                    L.e(errr)
                }
            } else if (lastWeight != null) {//only last weight present
                requireView().findViewById<BarChart>(R.id.chartWeight).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.singleChartWeightContainer).visibility = View.VISIBLE
                try {
                    val lastWeightDate = TimeUtils.SERVER_DATE_FORMAT.parse(lastWeight.date)
                    // Same rule as above: a null date means nothing is drawn, and a thrown error
                    // is logged.
                    lastWeightDate?.let { lastDate ->
                        val lastWeightValue = lastWeight.weight.toFloat()
                        val targetWeight = data.weightSummary.goal?.targetWeight?.toFloat()
                        BarChartOneValueDelegate(
                            requireView().findViewById(R.id.singleChartWeight),
                            data.isMetricSystem,
                            lastDate,
                            lastWeightValue,
                            targetWeight
                        )
                            .init()
                    }
                } catch (errr: Throwable) {
                    L.e(errr)
                }
            } else if (data?.weightSummary?.previousWeight != null) {
                // A previous weight without a last weight is shown the same way as no data.
                requireView().findViewById<BarChart>(R.id.chartWeight).visibility = View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.singleChartWeightContainer).visibility = View.GONE
            } else {
                requireView().findViewById<BarChart>(R.id.chartWeight).visibility = View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.singleChartWeightContainer).visibility = View.GONE
            }
        })

        // Each handled status shows exactly one of the three top cards. Any other value, including
        // null, leaves the current visibility untouched.
        viewModel.topLayoutUI.observe(viewLifecycleOwner, Observer { workoutStatusType ->
            when (workoutStatusType) {
                WorkoutStatusType.SCHEDULED -> {
                    requireView().findViewById<RelativeLayout>(R.id.haveSomeRestLayout).visibility =
                        View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.startTrainingSessionLayout).visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.lockedStateLayout).visibility =
                        View.GONE
                }
                WorkoutStatusType.READY, WorkoutStatusType.IN_PROGRESS -> {
                    requireView().findViewById<RelativeLayout>(R.id.haveSomeRestLayout).visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.startTrainingSessionLayout).visibility =
                        View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.lockedStateLayout).visibility =
                        View.GONE
                }
                WorkoutStatusType.LOCKED -> {
                    requireView().findViewById<RelativeLayout>(R.id.lockedStateLayout).visibility =
                        View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.haveSomeRestLayout).visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.startTrainingSessionLayout).visibility =
                        View.GONE
                }
                else -> Unit
            }
        })

        viewModel.workoutType.observe(viewLifecycleOwner, Observer { workoutType ->
            when (workoutType) {
                WorkoutType.POWER -> {
                }
                WorkoutType.WEIGHT -> {
                }
                WorkoutType.YOGA -> {
                }
            }
        })

        // Every tick recomputes both the progress bar and the time-left text.
        viewModel.restTimeValue.observe(viewLifecycleOwner, Observer { timeValue ->
            updateTimer(timeValue)
        })

        // Each emission opens the activity; the emitted value itself is ignored.
        viewModel.startWorkoutScreen.observe(viewLifecycleOwner, Observer {
            startWorkoutScreen()
        })
        viewModel.startGoalsScreen.observe(viewLifecycleOwner, Observer {
            startGoalsScreen()
        })
        viewModel.startAddWeightScreen.observe(viewLifecycleOwner, Observer {
            startWeightScreen()
        })

        viewModel.startEditGoalsScreen.observe(viewLifecycleOwner, Observer {
            startEditGoalScreen()
        })

        viewModel.startWeightDetailsScreen.observe(viewLifecycleOwner, Observer {
            startWeightDetailsScreen()
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including when the user returns from the activities launched here.
        viewModel.resumeScreen()
    }

    private fun startWeightScreen() {
        // context is null once the fragment is detached; in that case nothing is launched. The
        // other launchers below follow the same rule.
        context?.let {
            AddWeightActivity.startActivity(it)
        }
    }

    private fun startGoalsScreen() {
        context?.let {
            UserGoalsActivity.startActivity(it)
        }
    }

    private fun startWeightDetailsScreen() {
        context?.let {
            UserWeightDetailsActivity.startActivity(it)
        }
    }

    private fun startEditGoalScreen() {
        context?.let {
            EditUserGoalsActivity.startActivity(it)
        }
    }

    private fun startWorkoutScreen() {
        context?.let {
            WorkoutLogicActivity.startActivity(it)
        }
    }

    /**
     * Convert px to dp for different screen densities
     */
    private fun pxToDp(px: Int): Int {
        // Uses the system display metrics rather than this fragment's resources, and truncates
        // toward zero; e.g. 154px at density 2.75 gives 56.
        val density = Resources.getSystem().displayMetrics.density
        return (px / density).toInt()
    }

    /**
     * Convert dp to px for different screen densities
     */
    private fun dpToPx(dp: Int): Int {
        val density = Resources.getSystem().displayMetrics.density
        return (dp * density).toInt()
    }

    private fun getToolBarHeight(context: Context): Int {
        // Reads the theme's actionBarSize through the styled attributes of the given context.
        val attr = intArrayOf(R.attr.actionBarSize)
        val ta = context.obtainStyledAttributes(attr)
        // Falls back to -1 when the attribute is missing. At densities above 1, pxToDp turns -1
        // into 0, so nothing is subtracted from the screen height.
        val toolBarHeight = ta.getDimensionPixelSize(0, -1)
        // The TypedArray must be recycled after use, so the value is read first.
        ta.recycle()
        return toolBarHeight
    }

    private fun updateTimer(timerValue: TimerValue) {
        val totalValue = timerValue.totalValue
        val timeLeftValue = timerValue.timeLeftValue
        // The arithmetic below treats the values as seconds.
        val totalSecondsPassed = totalValue - timeLeftValue
        // Truncated later to whole hours; e.g. 5400 left gives 1.5, shown as "1".
        val hours: Double = timeLeftValue / 3600.0
        // Whole minutes within the current hour, padded to two digits; e.g. 5400 gives 30 and 300
        // gives "05".
        val minutes: String = ((timeLeftValue % 3600) / 60).let {
            if (it < 10) {
                "0$it"
            } else {
                "$it"
            }
        }
        // Share of the total that has already elapsed, e.g. total 3600 with 900 left gives 2700 /
        // 3600 * 100 = 75. A total of 0 yields NaN, which toInt turns into 0.
        val percent: Double = (totalSecondsPassed.toDouble() / totalValue) * 100
        requireView().findViewById<ProgressBar>(R.id.progressBar).progress = percent.toInt()
        // The pattern receives hours and minutes as strings; remaining seconds are not shown.
        requireView().findViewById<MaterialTextView>(R.id.percent).text =
            getString(R.string.time_left_pattern, hours.toInt().toString(), minutes)
    }
}
