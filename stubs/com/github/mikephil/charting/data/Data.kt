// Stand-in for MPAndroidChart 3.1 (com.github.PhilJay:MPAndroidChart), which no registry here
// serves: entries, data sets and chart data. Only the members the app calls.
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.Typeface
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.IDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

open class Entry(val x: Float, open val y: Float)

/**
 * A stacked bar: its value is the sum of its segments.
 */
class BarEntry(x: Float, val yVals: FloatArray) : Entry(x, yVals.sum())

abstract class DataSet<T : Entry>(override var values: List<T>, label: String) : IDataSet<T> {
    override var colors: List<Int> = listOf(Color.BLUE)

    fun setColors(vararg colors: Int) {
        this.colors = colors.toList()
    }

    fun setDrawValues(enabled: Boolean) = Unit
}

class BarDataSet(values: List<BarEntry>, label: String) : DataSet<BarEntry>(values, label), IBarDataSet

class LineDataSet(values: List<Entry>, label: String) : DataSet<Entry>(values, label), ILineDataSet {
    var axisDependency = YAxis.AxisDependency.LEFT
    override var circleColors: List<Int> = listOf(Color.BLUE)
    override var lineWidth = 1f
    override var circleRadius = 4f

    fun setDrawCircles(enabled: Boolean) = Unit
    fun setDrawFilled(enabled: Boolean) = Unit
    fun setDrawCircleHole(enabled: Boolean) = Unit
    fun setDrawHorizontalHighlightIndicator(enabled: Boolean) = Unit
}

abstract class ChartData<T : IDataSet<*>>(val dataSets: List<T>) {
    var valueTextSize = 10f
        private set
    var valueTextColor = Color.BLACK
        private set
    var valueFormatter: ValueFormatter? = null
        private set
    var isHighlightEnabled = true

    val dataSetCount get() = dataSets.size

    fun getDataSetByIndex(index: Int) = dataSets[index]

    fun notifyDataChanged() = Unit

    fun setValueTextSize(size: Float) {
        valueTextSize = size
    }

    fun setValueTextColor(color: Int) {
        valueTextColor = color
    }

    /**
     * Ignored, so value labels keep the paint's default typeface.
     */
    fun setValueTypeface(typeface: Typeface?) = Unit

    fun setValueFormatter(formatter: ValueFormatter) {
        valueFormatter = formatter
    }

    fun setDrawValues(enabled: Boolean) = Unit
}

class BarData(dataSets: List<IBarDataSet>) : ChartData<IBarDataSet>(dataSets)

class LineData(vararg dataSets: ILineDataSet) : ChartData<ILineDataSet>(dataSets.toList())
