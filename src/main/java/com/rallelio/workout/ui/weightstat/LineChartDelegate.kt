/*
 * Draws a user's weight history on an MPAndroidChart line chart for a week, month or year
 * interval. init is the entry point: it clears the chart, then in a coroutine turns each logged
 * weight into an x position and a y value on a background dispatcher. Back on the main dispatcher
 * it styles the axes, adds an optional goal line and installs the data. The private helpers build
 * x-axis labels from the current date and map dates to month slots, so point positions and labels
 * both count back from now.
 */
package com.rallelio.workout.ui.weightstat

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.rallelio.workout.R
import com.rallelio.workout.chart.XAxisMonthValueFormatter
import com.rallelio.workout.chart.XAxisWeekValueFormatter
import com.rallelio.workout.chart.XAxisYearValueFormatter
import com.rallelio.workout.chart.YAxisWeightFormatter
import com.rallelio.workout.projectmodel.weight.StatInterval
import com.rallelio.workout.projectmodel.weight.WeightStatData
import com.rallelio.workout.utils.L
import com.rallelio.workout.utils.TimeUtils
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the chart and its data for its lifetime; init can be called again to redraw, and
 * cancelling coroutineScope cancels any drawing still in progress.
 */
class LineChartDelegate(
        private val coroutineScope: CoroutineScope,
        private val chartView: LineChart,
        private val weightStatData: WeightStatData
) {

    /**
     * Picks the short or long year label format; the long format also turns year labels to a
     * slant.
     */
    private var isYearShortFormat = false

    /**
     * The three x positions that get month labels: the first day, the middle and the last day of a
     * 30-day window.
     */
    private val monthFirstDayValue = 1
    private val monthMiddleDayValue = 15
    private val monthLastDayValue = 30

    /**
     * 86,400,000 ms, used for fixed-length day steps back from now.
     */
    private val oneDayInMillis = 24L * 60 * 60 * 1000

    private val yearLabelRotationAngle = 45f

    private val textSize = 8f


    /**
     * Must run where chartView may be touched, since the early part runs before the coroutine
     * starts. With no user weights the chart stays cleared and nothing is drawn.
     */
    fun init() {
        chartView.clear()

        if (weightStatData.weightStatistic?.userWeights == null) {
            return
        }

        val context = chartView.context
        val chartLineGradientStart = ContextCompat.getColor(context, R.color.chartLineGradientStart)
        val chartLineGradientEnd = ContextCompat.getColor(context, R.color.chartLineGradientEnd)

        val chartGoalsColor = ContextCompat.getColor(context, R.color.chartLineGoalColor)

        val typeQuicksand = ResourcesCompat.getFont(context, R.font.quicksand_regular)
        // Zero means "not yet set" for both bounds, so the first accepted weight sets them.
        var minY = 0f
        var maxY = 0f
        // Used both as padding around the weight range and as the y-axis step: 4 for kilograms, 5
        // for pounds.
        val labelCount = if (weightStatData.isMetricSystem) 4f else 5f

        // Filled on the Default dispatcher and read on Main only after withContext returns, so the
        // two never touch them at the same time.
        val values = ArrayList<Entry>()
        val lineChartColors = ArrayList<Int>()

        // Work starts on Main so that all view calls after withContext stay on the UI thread.
        coroutineScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.Default) {

                weightStatData.weightStatistic.userWeights!!.forEach {

                    try {
                        val weight = it.weight.toFloat()
                        // An unparsable date either returns null and skips the entry, or throws
                        // and is caught below; in both cases the other entries still draw.
                        val date = TimeUtils.SERVER_DATE_FORMAT.parse(it.date) ?: return@forEach

                        if (weightStatData.statInterval == StatInterval.YEAR) {
                            val maxIndex = weightStatData.statInterval.countOfValuesInPeriod - 1

                            // If countOfValuesInPeriod is 12, maxIndex is 11; a weight three
                            // months back gives index 8. Indexes outside 0..11 are dropped.
                            val monthIndex = getMonthIndex(maxIndex, date)
                            if (monthIndex < 0 || maxIndex < monthIndex) return@forEach

                            if (weight < minY || minY == 0f) minY = weight
                            if (weight > maxY || maxY == 0f) maxY = weight

                            values.add(Entry(monthIndex.toFloat(), weight))
                        } else {
                            val daysBefore = TimeUtils.getDaysToAnyDate(date.time)
                                    ?: return@forEach

                            // x = countOfDays - daysBefore. With 30 days and daysBefore 5, x = 25.
                            // x below the axis minimum of 1, older than the interval, is dropped.
                            if (weightStatData.statInterval.countOfDays - daysBefore < 1) return@forEach

                            if (weight < minY || minY == 0f) minY = weight
                            if (weight > maxY || maxY == 0f) maxY = weight

                            values.add(Entry((weightStatData.statInterval.countOfDays - daysBefore).toFloat(), weight))
                        }


                    } catch (e: Throwable) {
                        // A bad weight or date only logs and skips that one entry.
                        L.e(e)
                    }
                }


                if (values.size > 0) {
                    repeat(values.size) {
                        // Fraction index/size runs from 0 toward 1 without reaching it. With 4
                        // points: 0, 0.25, 0.5, 0.75. The first point has the start colour, and
                        // the last is close to the end colour.
                        val color = ColorUtils.blendARGB(chartLineGradientStart, chartLineGradientEnd, it.toFloat() / values.size)
                        lineChartColors.add(color)
                    }
                }
            }

            // Pads the range by one step and clamps at zero. Metric weights 70..80 give 66..84; a
            // minimum of 3 gives 0.
            minY = if ((minY - labelCount) > 0) minY - labelCount else 0f
            maxY += labelCount

            val description = chartView.description
            description.isEnabled = false

            // The chart is display-only: touch, drag, scale, zoom, markers and highlight are all
            // off.
            chartView.setTouchEnabled(false)
            chartView.isDragEnabled = false
            chartView.setScaleEnabled(false)

            chartView.setDrawGridBackground(false)
            chartView.isHighlightPerDragEnabled = false

            val lineChartLegend = chartView.legend
            lineChartLegend.isEnabled = false

            chartView.setPinchZoom(false)

            chartView.setDrawMarkers(false)

            chartView.setBackgroundResource(R.drawable.gray_bg_shape_chart)

            // Extra room in dp on the left, top, right and bottom; the right-hand 20 leaves space
            // for the goal label.
            chartView.setExtraOffsets(10f, 0f, 20f, 10f)

            val xAxis = chartView.xAxis
            xAxis.setDrawGridLines(false)
            xAxis.setDrawAxisLine(false)
            xAxis.setDrawLabels(true)

            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.typeface = typeQuicksand
            xAxis.textSize = textSize

            // One x label per slot in the interval; granularity 1 below keeps the labels on whole
            // positions.
            xAxis.labelCount = weightStatData.statInterval.countOfValuesInPeriod

            when (weightStatData.statInterval) {
                StatInterval.WEEK -> {
                    // Day positions start at 1, matching x = countOfDays - daysBefore in the daily
                    // branch above.
                    xAxis.axisMinimum = 1f
                    xAxis.axisMaximum = weightStatData.statInterval.countOfValuesInPeriod.toFloat()

                    val weekLabels = createWeekLabels()

                    xAxis.valueFormatter = XAxisWeekValueFormatter(weekLabels, xAxis.axisMinimum.toInt())
                }
                StatInterval.MONTH -> {
                    xAxis.axisMinimum = 1f
                    xAxis.axisMaximum = weightStatData.statInterval.countOfValuesInPeriod.toFloat()

                    val curDate = Date()
                    val curFormattedDate = TimeUtils.LINE_CHART_MONTH_DATE_FORMAT.format(curDate)

                    // The date 30 days ago labels x=1, the date 15 days ago labels x=15, and today
                    // labels x=30.
                    val middleFormattedDate = TimeUtils.LINE_CHART_MONTH_DATE_FORMAT.format(Date(curDate.time - monthMiddleDayValue * oneDayInMillis))
                    val lastFormattedDate = TimeUtils.LINE_CHART_MONTH_DATE_FORMAT.format(Date(curDate.time - monthLastDayValue * oneDayInMillis))

                    xAxis.valueFormatter = XAxisMonthValueFormatter(monthFirstDayValue.toFloat(), lastFormattedDate,
                            monthMiddleDayValue.toFloat(), middleFormattedDate,
                            monthLastDayValue.toFloat(), curFormattedDate)
                }
                StatInterval.YEAR -> {
                    // Month slots run 0..count-1, the same range that getMonthIndex accepts.
                    xAxis.axisMinimum = 0f
                    xAxis.axisMaximum = (weightStatData.statInterval.countOfValuesInPeriod - 1).toFloat()

                    val monthLabels = createYearLabels(weightStatData.statInterval.countOfValuesInPeriod)

                    xAxis.valueFormatter = XAxisYearValueFormatter(monthLabels, xAxis.axisMinimum.toInt())

                    if (!isYearShortFormat) xAxis.labelRotationAngle = yearLabelRotationAngle
                }
            }

            xAxis.granularity = 1f

            val leftAxis = chartView.axisLeft
            leftAxis.typeface = typeQuicksand
            leftAxis.textSize = textSize
            leftAxis.setDrawGridLines(true)
            leftAxis.setDrawGridLinesBehindData(true)
            leftAxis.isGranularityEnabled = true
            leftAxis.granularity = labelCount

            leftAxis.setDrawAxisLine(false)
            leftAxis.setDrawGridLinesBehindData(false)
            leftAxis.setDrawLabels(true)

            val yAxisWeightUnit = if (weightStatData.isMetricSystem) context.getString(R.string.kg) else context.getString(R.string.lbs)
            val yAxisWeightFormatter = YAxisWeightFormatter(yAxisWeightUnit)
            leftAxis.valueFormatter = yAxisWeightFormatter


            leftAxis.removeAllLimitLines()

            // When a goal is set, the left axis widens to include it. A goal of 60 with a padded
            // range of 66..84 gives 60..84.
            weightStatData.goal?.targetWeight?.let {
                try {
                    val floatGoal = it.toFloat()

                    leftAxis.axisMinimum = minOf(floatGoal, minY)
                    leftAxis.axisMaximum = maxOf(floatGoal, maxY)

                    val targetLimit = LimitLine(floatGoal)
                    targetLimit.lineColor = chartGoalsColor
                    targetLimit.textColor = chartGoalsColor
                    targetLimit.typeface = typeQuicksand
                    targetLimit.textSize = textSize
                    targetLimit.xOffset = 15f

                    // Dashes are 5 long with 5-long gaps, starting at phase 0.
                    targetLimit.enableDashedLine(5f, 5f, 0f)

                    leftAxis.addLimitLine(targetLimit)
                } catch (e: Throwable) {
                    L.e(e)
                    leftAxis.axisMaximum = maxY
                    leftAxis.axisMinimum = minY
                }
            } ?: run {
                leftAxis.axisMaximum = maxY
                leftAxis.axisMinimum = minY
            }


            // The right axis is hidden but gets the same range and step as the weight values.
            val rightAxis = chartView.axisRight
            rightAxis.typeface = typeQuicksand

            rightAxis.axisMaximum = maxY
            rightAxis.axisMinimum = minY

            rightAxis.isGranularityEnabled = true
            rightAxis.granularity = labelCount

            rightAxis.isGranularityEnabled = true
            rightAxis.granularity = labelCount

            rightAxis.setDrawAxisLine(false)
            rightAxis.setDrawGridLines(false)
            rightAxis.setDrawGridLinesBehindData(false)
            rightAxis.setDrawZeroLine(false)
            rightAxis.setDrawLabels(false)


            // If the chart already holds a data set, only its points are swapped. Colours and
            // styling from the earlier build stay as they were, so lineChartColors is not applied
            // here.
            if (chartView.data != null && (chartView.data as LineData).dataSetCount > 0) {
                (chartView.data!!.getDataSetByIndex(0) as LineDataSet).values = values
                (chartView.data!!.notifyDataChanged())
                chartView.notifyDataSetChanged()
                return@launch
            }

            // The empty label goes with the disabled legend.
            val set1 = LineDataSet(values, "")

            set1.axisDependency = YAxis.AxisDependency.LEFT


            // Each segment and dot takes its own colour from the gradient, in the same order as
            // values.
            set1.colors = lineChartColors
            set1.circleColors = lineChartColors

            set1.lineWidth = 2.5f
            set1.circleRadius = 3f
            set1.setDrawCircles(true)
            set1.setDrawFilled(false)
            set1.setDrawCircleHole(false)
            set1.setDrawHorizontalHighlightIndicator(false)

            val dataSets = ArrayList<ILineDataSet>()
            dataSets.add(set1) // add the data sets

            val data = LineData(*dataSets.toTypedArray())

            data.isHighlightEnabled = false
            data.setDrawValues(false)

            chartView.data = data
            chartView.invalidate()
        }
    }


    /**
     * Returns 7 labels, one per day, each a fixed 24-hour step back from the current time.
     */
    private fun createWeekLabels(): List<String> {
        val workoutDayLabels = ArrayList<String>()

        val curDate = Date()

        // oldest day first, today last
        repeat(7) {
            // it=0 formats the date 6 days ago, and it=6 formats today.
            val newFormattedDate = TimeUtils.LINE_CHART_WEEK_DATE_FORMAT.format(Date(curDate.time - (6 - it) * oneDayInMillis))
            workoutDayLabels.add(newFormattedDate)
        }

        return workoutDayLabels
    }


    /**
     * Returns countOfLabels + 1 labels. With 12 that is 13 labels, from 12 months back (it=0) up
     * to the current month (it=12).
     */
    private fun createYearLabels(countOfLabels: Int): List<String> {
        val monthsLabels = ArrayList<String>()

        val curDate = Date()

        repeat(countOfLabels + 1) {
            val curMonth = TimeUtils.minusMonth(curDate, countOfLabels - it)

            val formattedDate = if (isYearShortFormat) TimeUtils.LINE_CHART_YEAR_DATE_FORMAT.format(curMonth)
            else TimeUtils.LINE_CHART_LONG_YEAR_DATE_FORMAT.format(curMonth)

            monthsLabels.add(formattedDate)
        }

        return monthsLabels
    }


    /**
     * Maps a date to a slot counted back from the newest slot: slot maxIndex is the current month.
     * The result can fall outside 0..maxIndex, and the caller drops such dates.
     */
    private fun getMonthIndex(maxIndex: Int, date: Date): Int {
        val curDate = Date()
        val monthsBefore = TimeUtils.monthsBetween(curDate, date)

        return maxIndex - monthsBefore
    }
}
