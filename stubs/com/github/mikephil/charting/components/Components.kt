// Stand-in for MPAndroidChart 3.1 (com.github.PhilJay:MPAndroidChart), which no registry here
// serves: the axes, limit lines, description and legend. They keep what the app sets; the charts
// draw from them. Only the members the app calls.
package com.github.mikephil.charting.components

import android.graphics.Color
import android.graphics.Typeface
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
    var textSize = 10f
    var typeface: Typeface? = null
    var xOffset = 5f
}

class Description : ComponentBase()

class Legend : ComponentBase()

class LimitLine(val limit: Float, val label: String = "") : ComponentBase() {
    enum class LimitLabelPosition { LEFT_TOP, RIGHT_TOP }

    var lineColor = Color.RED
    var labelPosition = LimitLabelPosition.RIGHT_TOP
    var dashLength = 0f
        private set

    fun enableDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        dashLength = lineLength
    }
}

open class AxisBase : ComponentBase() {
    /**
     * NaN until set: the chart then takes the range of its data.
     */
    var axisMinimum = Float.NaN
    var axisMaximum = Float.NaN
    var granularity = 1f
    var isGranularityEnabled = false
    var labelCount = 6
    var axisLineColor = Color.GRAY
    var valueFormatter: ValueFormatter? = null
    var isDrawLabelsEnabled = true
        private set
    val limitLines = mutableListOf<LimitLine>()

    fun setDrawLabels(enabled: Boolean) {
        isDrawLabelsEnabled = enabled
    }

    fun setDrawGridLines(enabled: Boolean) = Unit
    fun setDrawAxisLine(enabled: Boolean) = Unit
    fun setDrawGridLinesBehindData(enabled: Boolean) = Unit

    fun addLimitLine(limitLine: LimitLine) {
        limitLines.add(limitLine)
    }

    fun removeAllLimitLines() = limitLines.clear()

    /**
     * The text drawn at this value: the formatter's, else the value itself.
     */
    fun label(value: Float) = valueFormatter?.getAxisLabel(value, this) ?: value.toString()
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
    var labelRotationAngle = 0f
}

class YAxis : AxisBase() {
    enum class AxisDependency { LEFT, RIGHT }
    enum class YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    var position = YAxisLabelPosition.OUTSIDE_CHART

    fun setDrawZeroLine(enabled: Boolean) = Unit
}
