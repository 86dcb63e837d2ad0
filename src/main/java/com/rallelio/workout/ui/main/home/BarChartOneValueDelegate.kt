/*
 * Draws one dated measurement as a single bar on an MPAndroidChart BarChart, with an optional
 * dashed goal line. init() clears the chart, styles the axes, sets the left-axis range around the
 * value and goal, builds one stacked bar and redraws. The bar uses a three-segment stack whose
 * parts add up to the value, so its colored part starts 3 units above the bottom of the range.
 * Calling init() again rebuilds the chart from scratch, since data and limit lines are cleared
 * first.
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
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.rallelio.workout.R
import com.rallelio.workout.chart.ChartValueFormatter
import com.rallelio.workout.chart.OneIndexAxisValueFormatter
import com.rallelio.workout.utils.TimeUtils
import java.util.ArrayList
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * A null goalValue leaves out the goal line and sizes the range from the value alone;
 * isMetricSystem only picks the label suffix.
 */
class BarChartOneValueDelegate(
        private val chartView: BarChart,
        private val isMetricSystem: Boolean = true,
        private val date: Date,
        private val value: Float,
        private val goalValue: Float? = null
) {

    fun init() {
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
        chartView.setTouchEnabled(false)
        chartView.setDrawValueAboveBar(false)
        chartView.extraBottomOffset = 20f

        // The formatter receives the one formatted date, and the bar below is placed at x = 1.
        val xAxisFormatter = OneIndexAxisValueFormatter(TimeUtils.CHART_DATE_FORMAT.format(date))

        val xAxis = chartView.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.axisLineColor = axisColor
        xAxis.textColor = textColor
        xAxis.isGranularityEnabled = true
        xAxis.setDrawLabels(true)
        xAxis.setDrawGridLines(false)
        xAxis.granularity = 1f
        xAxis.labelCount = 2
        xAxis.valueFormatter = xAxisFormatter
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.typeface = tf
        xAxis.textSize = 9f
        xAxis.isGranularityEnabled = true

        val leftAxis = chartView.axisLeft
        leftAxis.removeAllLimitLines() // reset all limit lines

        // Limit lines were cleared just above, so repeated calls never add a second goal line.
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
            // The range includes the goal so its line stays visible; for example, value 70 and
            // goal 65 give 35 to 80.
            leftAxis.axisMinimum =  min(goalValue, value) - 30f
            leftAxis.axisMaximum =  max(goalValue, value) + 10f
        } else {
            // Without a goal, the range is always value − 30 to value + 10.
            leftAxis.axisMinimum =  value - 30f
            leftAxis.axisMaximum =  value + 10f
        }
        leftAxis.setDrawGridLines(false)
        leftAxis.setDrawAxisLine(false)
        leftAxis.setDrawGridLines(false)
        leftAxis.setDrawGridLinesBehindData(false)
        leftAxis.setDrawLabels(false)

        chartView.axisRight.isEnabled = false

        // The segments add up to value: a transparent base up to 3 above the axis minimum, a
        // 10-high colored band, then the rest. Without a goal, the last segment is always 17,
        // since value − (value − 30) − 13 = 17. With value 70 and minimum 35, the segments are 38,
        // 10 and 22.
        val lastBarEntry = BarEntry(1f, floatArrayOf(leftAxis.axisMinimum + 3f, 10f, value - leftAxis.axisMinimum - 3f - 10f))
        val values = ArrayList<BarEntry>()
        values.add(lastBarEntry)

        val dataSets: MutableList<IBarDataSet> = ArrayList()
        val data: BarData

        val set = BarDataSet(values, "")
        set.setDrawValues(true)
        dataSets.add(set)
        // Colors apply per stack segment in order, hiding only the base.
        set.setColors(transparentColor, barChartColor, barChartColor)

        data = BarData(dataSets)
        data.setValueTextSize(12f)
        data.setValueTextColor(textColor)
        data.setValueTypeface(tf)
        // Bar labels carry a kg or lbs suffix chosen by isMetricSystem.
        data.setValueFormatter(ChartValueFormatter(" ${context.getString(if (isMetricSystem) R.string.kg else R.string.lbs)}", 1))

        chartView.data = data
        chartView.setFitBars(false)
        chartView.invalidate()
    }
}
