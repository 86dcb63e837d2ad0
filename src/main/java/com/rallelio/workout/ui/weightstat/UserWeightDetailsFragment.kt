/*
 * Shows the user's weight overview: latest and target weight, time left to the goal deadline, BMI,
 * a bar chart of recent entries and line charts for week, month and year. onViewCreated wires the
 * view to the view model. Button clicks go to the view model, and it answers through observable
 * fields that open other activities, show error toasts or push new data. weightSummary data goes
 * through updateWeightSummary, while each period's stat is drawn by a fresh LineChartDelegate
 * running in the shared uiScope. onResume calls refresh each time the fragment becomes visible
 * again, and onDestroy cancels the job behind that scope.
 */
package com.rallelio.workout.ui.weightstat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textview.MaterialTextView
import com.rallelio.workout.R
import com.rallelio.workout.projectmodel.weight.WeightStatData
import com.rallelio.workout.projectmodel.weight.WeightSummaryData
import com.rallelio.workout.ui.addweight.AddWeightActivity
import com.rallelio.workout.ui.main.home.BarChartDelegate
import com.rallelio.workout.ui.main.home.BarChartOneValueDelegate
import com.rallelio.workout.ui.usergoals.edit.EditUserGoalsActivity
import com.rallelio.workout.utils.L
import com.rallelio.workout.utils.TimeUtils
import com.rallelio.workout.utils.ui.HintsUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Holds no data of its own; everything shown comes from the view model's observables, and the only
 * state kept here is the coroutine scope lent to the line chart delegates.
 */
class UserWeightDetailsFragment : Fragment() {

    /**
     * Resolved lazily through Koin on first access, which first happens inside onViewCreated when
     * the observers are registered.
     */
    private val viewModel: UserWeightDetailsViewModel by viewModel()
    /**
     * A SupervisorJob keeps a failing chart coroutine from cancelling the others running in the
     * same scope; it lives until onDestroy.
     */
    private val job = SupervisorJob()
    /**
     * Runs on the main dispatcher, so chart work started by the delegates can touch views
     * directly.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + job)


    /**
     * Passes false for attachToRoot so the fragment manager adds the view itself; the container
     * only supplies layout params.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_weight_details, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener fires for unchecks as well as checks, so only the checked event switches
        // panels; an id outside the four period buttons changes nothing.
        requireView().findViewById<MaterialButtonToggleGroup>(R.id.toggleButtonGroupPeriod).addOnButtonCheckedListener(object : MaterialButtonToggleGroup.OnButtonCheckedListener {
            override fun onButtonChecked(group: MaterialButtonToggleGroup?, checkedId: Int, isChecked: Boolean) {
                if (isChecked) {
                    when (checkedId) {
                        R.id.btnDay -> setDayData()
                        R.id.btnWeek -> setWeekData()
                        R.id.btnMonth -> setMonthData()
                        R.id.btnYear -> setYearData()
                        else -> {
                        }
                    }
                }
            }
        })

        // The click only notifies the view model; the screen opens when it emits on openAddWeight,
        // observed below.
        requireView().findViewById<MaterialButton>(R.id.addWeightButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                viewModel.addWeightClick()
            }
        })

        requireView().findViewById<MaterialButton>(R.id.changeGoalButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                viewModel.goalClick()
            }
        })

        // The context check skips the help dialog if the fragment is no longer attached when the
        // tap arrives.
        requireView().findViewById<LinearLayout>(R.id.bwiLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                context?.let { HintsUtils.bwiHelperDialog(it).show() }
            }
        })

        // Bound to viewLifecycleOwner so these observers are dropped with the view; the emitted
        // value is ignored, since any emission is the signal.
        viewModel.openEditGoalScreen.observe(viewLifecycleOwner, object : Observer<Any> {
            override fun onChanged(t: Any?) {
                openEditGoalScreen()
            }
        })

        viewModel.openAddWeight.observe(viewLifecycleOwner, object : Observer<Any> {
            override fun onChanged(t: Any?) {
                openAddWeightScreen()
            }
        })

        // Both error observers show only a short toast; no view state is reset.
        viewModel.showError.observe(viewLifecycleOwner, object : Observer<Any> {
            override fun onChanged(t: Any?) {
                context?.let { Toast.makeText(it, R.string.error, Toast.LENGTH_SHORT).show() }
            }
        })

        viewModel.showNoInternetError.observe(viewLifecycleOwner, object : Observer<Any> {
            override fun onChanged(t: Any?) {
                context?.let { Toast.makeText(it, R.string.no_internet_connection, Toast.LENGTH_SHORT).show() }
            }
        })

        // A null emission is passed on as it is, and updateWeightSummary then clears or hides
        // every section.
        viewModel.weightSummary.observe(viewLifecycleOwner, object : Observer<WeightSummaryData> {
            override fun onChanged(t: WeightSummaryData?) {
                updateWeightSummary(t)
            }
        })

        // The spinner is hidden on any emission. Null makes the chart INVISIBLE so it keeps its
        // space, and each non-null value builds a new delegate on the same chart view.
        viewModel.weekWeightStat.observe(viewLifecycleOwner, object : Observer<WeightStatData> {
            override fun onChanged(t: WeightStatData?) {
                requireView().findViewById<ProgressBar>(R.id.progressBarWeek).visibility = View.GONE
                if (t == null) {
                    requireView().findViewById<LineChart>(R.id.lineChartWeek).visibility = View.INVISIBLE
                } else {
                    requireView().findViewById<LineChart>(R.id.lineChartWeek).visibility = View.VISIBLE
                    LineChartDelegate(uiScope, requireView().findViewById(R.id.lineChartWeek), t).init()
                }
            }
        })

        // Same pattern as the week chart, for the month views.
        viewModel.monthWeightStat.observe(viewLifecycleOwner, object : Observer<WeightStatData> {
            override fun onChanged(t: WeightStatData?) {
                requireView().findViewById<ProgressBar>(R.id.progressBarMonth).visibility = View.GONE
                if (t == null) {
                    requireView().findViewById<LineChart>(R.id.lineChartMonth).visibility = View.INVISIBLE
                } else {
                    requireView().findViewById<LineChart>(R.id.lineChartMonth).visibility = View.VISIBLE
                    LineChartDelegate(uiScope, requireView().findViewById(R.id.lineChartMonth), t).init()
                }
            }
        })

        // Same pattern as the week chart, for the year views.
        viewModel.yearWeightStat.observe(viewLifecycleOwner, object : Observer<WeightStatData> {
            override fun onChanged(t: WeightStatData?) {
                requireView().findViewById<ProgressBar>(R.id.progressBarYear).visibility = View.GONE
                if (t == null) {
                    requireView().findViewById<LineChart>(R.id.lineChartYear).visibility = View.INVISIBLE
                } else {
                    requireView().findViewById<LineChart>(R.id.lineChartYear).visibility = View.VISIBLE
                    LineChartDelegate(uiScope, requireView().findViewById(R.id.lineChartYear), t).init()
                }
            }
        })

    }

    /**
     * Cancelling the job here stops any coroutines the line chart delegates still run in uiScope.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Refreshing on every resume reloads the data after returning from the add-weight or edit-goal
     * activities opened from this screen.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refresh()
    }

    private fun openEditGoalScreen() {
        context?.let { EditUserGoalsActivity.startActivity(it) }
    }

    /**
     * Sets each section on its own: weight text, goal text, deadline countdown, BMI and the bar
     * chart. A missing part only clears or hides its own views.
     */
    private fun updateWeightSummary(weightSummaryData: WeightSummaryData?) {
        // Despite the name, this holds the last weight entry; its weight is formatted into the
        // text.
        val weightSummary = weightSummaryData?.weightSummary?.lastWeight
        if (weightSummary == null) {
            requireView().findViewById<MaterialTextView>(R.id.yourWeight).text = ""
        } else {
            // Smart cast: weightSummaryData must be non-null here, because the entry above was
            // read through it.
            if (weightSummaryData.isMetricSystem) {
                requireView().findViewById<MaterialTextView>(R.id.yourWeight).text = getString(R.string.your_weight_is_kg, weightSummary.weight)
            } else {
                requireView().findViewById<MaterialTextView>(R.id.yourWeight).text = getString(R.string.your_weight_is_pounds, weightSummary.weight)
            }
        }

        val weightGoal = weightSummaryData?.weightSummary?.goal?.targetWeight
        if (weightGoal == null) {
            requireView().findViewById<MaterialTextView>(R.id.targetWeight).text = ""
        } else {
            if (weightSummaryData.isMetricSystem) {
                requireView().findViewById<MaterialTextView>(R.id.targetWeight).text = getString(R.string.your_target_weight_is_kg, weightGoal)
            } else {
                requireView().findViewById<MaterialTextView>(R.id.targetWeight).text = getString(R.string.your_target_weight_is_pounds, weightGoal)
            }
        }

        val deadlineDate = weightSummaryData?.weightSummary?.goal?.deadlineDate
        // Covers null and empty strings alike, and hides the countdown without parsing.
        if (deadlineDate.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.daysToDeadline).visibility = View.INVISIBLE
        } else {
            // The parsed date becomes epoch milliseconds; a null or non-positive result hides the
            // countdown in the first when branch.
            val timeMillis = TimeUtils.SERVER_DATE_FORMAT.parse(deadlineDate)?.time

            // Days are only asked for when a positive timestamp exists; otherwise this stays null.
            val daysToDeadline: Long? = if (timeMillis != null && timeMillis > 0) TimeUtils.getDaysToDate(timeMillis) else null

            // Falls back from days to hours to seconds. For example, if getDaysToDate returns 0
            // and getHoursToDate returns 5, the text uses hours_to_deadline with "5". If both
            // return 0 and getSecondsToDate returns 40, it uses seconds_to_deadline with "40".
            when {
                timeMillis == null || timeMillis <= 0 -> {
                    requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text = ""
                    requireView().findViewById<LinearLayout>(R.id.daysToDeadline).visibility = View.INVISIBLE
                }
                daysToDeadline != null && daysToDeadline > 0 -> {
                    requireView().findViewById<LinearLayout>(R.id.daysToDeadline).visibility = View.VISIBLE
                    requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text = getString(R.string.days_to_deadline, "$daysToDeadline")
                }
                // Only an exact zero reaches the hour check; a null or negative day count falls to
                // the final else.
                daysToDeadline == 0L -> {
                    val hoursToDeadline: Long? = TimeUtils.getHoursToDate(timeMillis)
                    when {
                        hoursToDeadline != null && hoursToDeadline > 0 -> {
                            requireView().findViewById<LinearLayout>(R.id.daysToDeadline).visibility = View.VISIBLE
                            requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text = getString(R.string.hours_to_deadline, "$hoursToDeadline")
                        }
                        // A zero hour count falls through to seconds; a null or negative one hides
                        // the countdown.
                        hoursToDeadline == 0L -> {
                            val secondsToDeadline=TimeUtils.getSecondsToDate(timeMillis)
                            when {
                                secondsToDeadline != null && secondsToDeadline > 0 -> {
                                    requireView().findViewById<LinearLayout>(R.id.daysToDeadline).visibility = View.VISIBLE
                                    requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text = getString(R.string.seconds_to_deadline, "$secondsToDeadline")
                                }
                                else -> {
                                    requireView().findViewById<LinearLayout>(R.id.daysToDeadline).visibility = View.INVISIBLE
                                    requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text = ""
                                }
                            }

                        }
                        else -> {
                            requireView().findViewById<LinearLayout>(R.id.daysToDeadline).visibility = View.INVISIBLE
                            requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text = ""
                        }
                    }
                }
                else -> {
                    requireView().findViewById<LinearLayout>(R.id.daysToDeadline).visibility = View.INVISIBLE
                    requireView().findViewById<MaterialTextView>(R.id.tvDaysTo).text = ""
                }
            }
        }

        // The BMI value is shown as its string form inside the bwi text; a null value hides the
        // whole tappable layout.
        val bmiIndex = weightSummaryData?.weightSummary?.bodyMassIndex
        if (bmiIndex == null) {
            requireView().findViewById<LinearLayout>(R.id.bwiLayout).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.bwiLayout).visibility = View.VISIBLE
            requireView().findViewById<MaterialTextView>(R.id.bwiTextValue).text = getString(R.string.bwi, "$bmiIndex")
        }
        // Picks the chart: both entries draw two bars, only the last draws one bar, and every
        // other case hides both charts.
        val lastWeight = weightSummaryData?.weightSummary?.lastWeight
        val nextLastWeight = weightSummaryData?.weightSummary?.previousWeight
        if (lastWeight != null && nextLastWeight != null) {
            requireView().findViewById<BarChart>(R.id.chartWeight).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.singleChartWeightContainer).visibility = View.GONE
            // Parse or conversion failures are only logged. The visibility switch above has
            // already run, so the chart stays visible but is not filled.
            try {
                val lastWeightDate = TimeUtils.SERVER_DATE_FORMAT.parse(lastWeight.date)
                val nextLastWeightDate = TimeUtils.SERVER_DATE_FORMAT.parse(nextLastWeight.date)
                // The delegate is built only when both dates parse to non-null values; otherwise
                // nothing is drawn.
                if (nextLastWeightDate != null && lastWeightDate != null) {
                    val nextLastWeightFloat = nextLastWeight.weight.toFloat()
                    val lastWeightFloat = lastWeight.weight.toFloat()
                    // The goal is optional; null is handed to the delegate as it is.
                    val targetWeight = weightSummaryData.weightSummary.goal?.targetWeight?.toFloat()
                    BarChartDelegate(requireView().findViewById(R.id.chartWeight),
                            weightSummaryData.isMetricSystem,
                            nextLastWeightDate,
                            nextLastWeightFloat,
                            lastWeightDate,
                            lastWeightFloat,
                            targetWeight).init()
                }

            } catch (t: Throwable) {
                L.e(t)
            }
        } else if (lastWeight != null) {
            //Single bar
            requireView().findViewById<BarChart>(R.id.chartWeight).visibility = View.GONE
            // The single-bar container replaces the two-bar chart, which is set to GONE so it
            // takes no space.
            requireView().findViewById<RelativeLayout>(R.id.singleChartWeightContainer).visibility = View.VISIBLE
            try {
                val lastWeightDate = TimeUtils.SERVER_DATE_FORMAT.parse(lastWeight.date)
                if (lastWeightDate != null) {
                    val lastWeightFloat = lastWeight.weight.toFloat()
                    val targetWeight = weightSummaryData.weightSummary.goal?.targetWeight?.toFloat()
                    BarChartOneValueDelegate(requireView().findViewById(R.id.singleChartWeight), weightSummaryData.isMetricSystem, lastWeightDate, lastWeightFloat, targetWeight).init()
                }
            } catch (t: Throwable) {
                L.e(t)
            }

        } else if (weightSummaryData?.weightSummary?.previousWeight != null) {
            requireView().findViewById<BarChart>(R.id.chartWeight).visibility = View.INVISIBLE
            requireView().findViewById<RelativeLayout>(R.id.singleChartWeightContainer).visibility = View.GONE
        } else {
            requireView().findViewById<BarChart>(R.id.chartWeight).visibility = View.INVISIBLE
            requireView().findViewById<RelativeLayout>(R.id.singleChartWeightContainer).visibility = View.GONE
        }
    }

    private fun openAddWeightScreen() {
        context?.let { AddWeightActivity.startActivity(it) }
    }


    /**
     * Each period method makes exactly one of the four panels visible. The others are INVISIBLE,
     * so the layout keeps their space. The day panel is a LinearLayout and the rest are
     * RelativeLayouts, and each lookup type must match the layout.
     */
    private fun setDayData() {
        requireView().findViewById<LinearLayout>(R.id.dayStat).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.weekStat).visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.monthStat).visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.yearStat).visibility = View.INVISIBLE

    }

    private fun setWeekData() {
        requireView().findViewById<LinearLayout>(R.id.dayStat).visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.weekStat).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.monthStat).visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.yearStat).visibility = View.INVISIBLE
    }

    private fun setMonthData() {
        requireView().findViewById<LinearLayout>(R.id.dayStat).visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.weekStat).visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.monthStat).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.yearStat).visibility = View.INVISIBLE
    }

    private fun setYearData() {
        requireView().findViewById<LinearLayout>(R.id.dayStat).visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.weekStat).visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.monthStat).visibility = View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.yearStat).visibility = View.VISIBLE
    }
}
