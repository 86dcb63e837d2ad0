/*
 * Draws a two-bar comparison of a previous and a latest measurement on an MPAndroidChart BarChart,
 * with an optional dashed goal line. The class holds the chart view and the two dated values, and
 * init() does all the work: it clears the chart, styles the axes, sets the left-axis range from
 * the values and goal, builds one stacked-bar data set and redraws. Each bar is a three-segment
 * stack whose segments add up to the measured value, so the visible part starts just above the
 * bottom of the shortened axis range. init() can be called again on the same chart, because it
 * clears data and limit lines first.
 */
package com.rallelio.workout.ui.main.home

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.rallelio.workout.R
import com.rallelio.workout.chart.ChartValueFormatter
import com.rallelio.workout.utils.TimeUtils
import java.util.ArrayList
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * isMetricSystem only chooses the kg or lbs suffix for bar labels; a null goalValue means no goal
 * line and an axis range built from the two values alone.
 */
class BarChartDelegate(
        private val chartView: BarChart,
        private val isMetricSystem: Boolean = true,
        private val previousDate: Date,
        private val previousValue: Float,
        private val lastDate: Date,
        private val lastValue: Float,
        private val goalValue: Float? = null
) {

    fun init() {
        // Clearing first lets init() rebuild a chart that already holds data.
        chartView.clear()
        val context = chartView.context
        val axisColor = ContextCompat.getColor(context, R.color.axisColor)
        val textColor = ContextCompat.getColor(context, R.color.white)
        val barChartColor = ContextCompat.getColor(context, R.color.barChartColor)
        val transparentColor = ContextCompat.getColor(context, android.R.color.transparent)
        var tf = ResourcesCompat.getFont(context, R.font.quicksand_regular)

        chartView.setDrawBarShadow(false)
        chartView.description.isEnabled = false
        chartView.legend.isEnabled = false
        chartView.setPinchZoom(false)
        chartView.setDrawGridBackground(false)
        chartView.setDrawMarkers(false)
        // Touch, zoom and markers are all off, so the chart is a static picture.
        chartView.setTouchEnabled(false)
        chartView.setDrawValueAboveBar(false)
        chartView.extraBottomOffset = 20f

        // Labels at index 0 and 1 match the x positions of the two entries built below, with the
        // previous date first.
        val xAxisFormatter = IndexAxisValueFormatter(listOf(TimeUtils.CHART_DATE_FORMAT.format(previousDate), TimeUtils.CHART_DATE_FORMAT.format(lastDate)))

        val xAxis = chartView.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.axisLineColor = axisColor
        xAxis.textColor = textColor
        xAxis.isGranularityEnabled = true
        xAxis.setDrawLabels(true)
        xAxis.setDrawGridLines(false)
        // Granularity 1 keeps ticks on whole x values, which are the only indices this formatter
        // has labels for.
        xAxis.granularity = 1f
        xAxis.labelCount = 2
        xAxis.valueFormatter = xAxisFormatter
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.typeface = tf
        xAxis.textSize = 9f
        xAxis.isGranularityEnabled = true

        val leftAxis = chartView.axisLeft
        leftAxis.removeAllLimitLines() // reset all limit lines

        // Limit lines were removed just above, so repeated init() calls leave at most one goal
        // line.
        if (goalValue != null) {
            val llGoal = LimitLine(goalValue, context.getString(R.string.goal_value))
            llGoal.lineColor = textColor
            llGoal.textColor = textColor
            llGoal.typeface = tf
            llGoal.textSize = 9f
            llGoal.xOffset = 15f
            llGoal.labelPosition = LimitLine.LimitLabelPosition.LEFT_TOP
            llGoal.enableDashedLine(1f, 1f, 0f)
            leftAxis.addLimitLine(llGoal)
        }


        leftAxis.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        if (goalValue != null) {
            // The range includes the goal so its line stays in view, reaching 30 below the
            // smallest value and 10 above the largest; for example, previous 80, last 75 and goal
            // 70 give 40 to 90.
            leftAxis.axisMinimum = min(min(goalValue, lastValue), previousValue) - 30f
            leftAxis.axisMaximum = max(max(goalValue, lastValue), previousValue) + 10f
        } else {
            leftAxis.axisMinimum = min(lastValue, previousValue) - 30f
            leftAxis.axisMaximum = max(lastValue, previousValue) + 10f
        }
        leftAxis.setDrawAxisLine(false)
        leftAxis.setDrawGridLines(false)
        leftAxis.setDrawGridLinesBehindData(false)
        leftAxis.setDrawLabels(false)


        chartView.axisRight.isEnabled = false

        // The stack sums to the value: a transparent base up to 3 above the axis minimum, a
        // 10-high colored band, then the rest. With minimum 40 and previous 80, the segments are
        // 43, 10 and 27. The minimum is at least 30 below every value, so the last segment is
        // never below 17.
        val previousBarEntry = BarEntry(0f, floatArrayOf(leftAxis.axisMinimum + 3f, 10f, previousValue - leftAxis.axisMinimum - 3f - 10f))
        val lastBarEntry = BarEntry(1f, floatArrayOf(leftAxis.axisMinimum + 3f, 10f, lastValue - leftAxis.axisMinimum - 3f - 10f))
        val values = ArrayList<BarEntry>()
        values.add(previousBarEntry)
        values.add(lastBarEntry)

        val dataSets: MutableList<IBarDataSet> = ArrayList()
        val data: BarData

        val set = BarDataSet(values, "")
        set.setDrawValues(true)
        dataSets.add(set)
        // Colors apply to the stack segments in order, so only the base segment is hidden.
        set.setColors(transparentColor, barChartColor, barChartColor)

        data = BarData(dataSets)
        data.setValueTextSize(12f)
        data.setValueTextColor(textColor)
        data.setValueTypeface(tf)
        data.setValueFormatter(ChartValueFormatter(" ${context.getString(if (isMetricSystem) R.string.kg else R.string.lbs)}", 1))

        chartView.data = data
        chartView.setFitBars(false)
        chartView.invalidate()

    }
}
