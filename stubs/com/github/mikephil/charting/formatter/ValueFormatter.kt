// Stand-in for MPAndroidChart 3.1 (com.github.PhilJay:MPAndroidChart), which no registry here
// serves: the value formatters the app's charts use. Only the members the app calls.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarEntry
import kotlin.math.roundToInt

/**
 * Turns chart values into the texts the charts draw; subclasses override what they label.
 */
abstract class ValueFormatter {
    open fun getFormattedValue(value: Float) = value.toString()

    open fun getAxisLabel(value: Float, axis: AxisBase?) = getFormattedValue(value)

    /**
     * Called once for each segment of a stacked bar.
     */
    open fun getBarStackedLabel(value: Float, stackedEntry: BarEntry?) = getFormattedValue(value)
}

/**
 * Labels the x position i with the i-th text.
 */
class IndexAxisValueFormatter(private val values: Collection<String>) : ValueFormatter() {
    override fun getFormattedValue(value: Float) = values.elementAtOrNull(value.roundToInt()) ?: ""
}
