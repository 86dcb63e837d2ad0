package com.rallelio.workout.chart

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlin.math.roundToInt

/**
 * Week chart: x runs from minIndex (six days ago) to minIndex + 6 (today), one label each.
 */
class XAxisWeekValueFormatter(private val labels: List<String>, private val minIndex: Int) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?) =
        labels.getOrNull(value.roundToInt() - minIndex) ?: ""
}

/**
 * Month chart: only the first, middle and last positions get a label.
 */
class XAxisMonthValueFormatter(
    private val firstX: Float, private val firstLabel: String,
    private val middleX: Float, private val middleLabel: String,
    private val lastX: Float, private val lastLabel: String
) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?) = when (value) {
        firstX -> firstLabel
        middleX -> middleLabel
        lastX -> lastLabel
        else -> ""
    }
}

/**
 * Year chart: labels run one month further back than the positions, so position minIndex (twelve
 * months ago) takes the second label and the last position the current month, the last label.
 */
class XAxisYearValueFormatter(private val labels: List<String>, private val minIndex: Int) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?) =
        labels.getOrNull(value.roundToInt() - minIndex + 1) ?: ""
}

/**
 * Weight axis: the value with its unit, e.g. "72.5 kg".
 */
class YAxisWeightFormatter(private val unit: String) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?) = "${DecimalFormat("0.#").format(value)} $unit"
}

/**
 * Bar values: a stacked bar is labelled once, on its top segment, with its whole value.
 */
class ChartValueFormatter(private val suffix: String, decimals: Int) : ValueFormatter() {
    private val format = DecimalFormat("0." + "0".repeat(decimals)).apply { roundingMode = RoundingMode.HALF_UP }

    override fun getFormattedValue(value: Float) = format.format(value) + suffix

    override fun getBarStackedLabel(value: Float, stackedEntry: BarEntry?) =
        if (stackedEntry == null || value == stackedEntry.yVals.last()) getFormattedValue(stackedEntry?.y ?: value) else ""
}

/**
 * A chart with one bar at x = 1 and its label.
 */
class OneIndexAxisValueFormatter(private val label: String) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?) = if (value.roundToInt() == 1) label else ""
}
