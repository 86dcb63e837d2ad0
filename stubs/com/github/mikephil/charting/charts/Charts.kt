// Stand-in for MPAndroidChart 3.1 (com.github.PhilJay:MPAndroidChart), which no registry here
// serves: the bar and line chart views. They keep the data and settings the app gives them and
// draw them plainly: bars or lines, limit lines, and the labels their formatters return. Only the
// members the app calls.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData

abstract class BarLineChartBase<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var data: T? = null
        set(value) {
            field = value
            invalidate()
        }
    var extraBottomOffset = 0f
    var isDragEnabled = true
    var isHighlightPerDragEnabled = true
    private var extraOffsets = floatArrayOf(0f, 0f, 0f, 0f)

    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun clear() {
        data = null
    }

    fun notifyDataSetChanged() = invalidate()
    /**
     * These setters, and the drag flags above, change nothing: the view takes no touch, so drag,
     * scale and pinch zoom stay off whatever is set. MPAndroidChart honours each of them.
     */
    fun setTouchEnabled(enabled: Boolean) = Unit
    fun setScaleEnabled(enabled: Boolean) = Unit
    fun setPinchZoom(enabled: Boolean) = Unit
    fun setDrawGridBackground(enabled: Boolean) = Unit
    fun setDrawMarkers(enabled: Boolean) = Unit

    fun setExtraOffsets(left: Float, top: Float, right: Float, bottom: Float) {
        extraOffsets = floatArrayOf(left, top, right, bottom)
    }

    protected abstract val entries: List<Entry>

    protected val left get() = extraOffsets[0] + textPx(axisLeft) * 4
    protected val top get() = extraOffsets[1] + textPx(axisLeft)
    protected val right get() = width - extraOffsets[2]
    protected val bottom get() = height - extraOffsets[3] - extraBottomOffset - textPx(xAxis) * 2

    private fun textPx(axis: AxisBase) = axis.textSize * resources.displayMetrics.density

    protected fun range(axis: AxisBase, values: List<Float>): Pair<Float, Float> {
        val min = if (axis.axisMinimum.isNaN()) values.minOrNull() ?: 0f else axis.axisMinimum
        val max = if (axis.axisMaximum.isNaN()) values.maxOrNull() ?: 1f else axis.axisMaximum
        return min to if (max > min) max else min + 1f
    }

    protected fun xPx(x: Float): Float {
        val (min, max) = range(xAxis, entries.map { it.x })
        return left + (x - min) / (max - min) * (right - left)
    }

    protected fun yPx(y: Float): Float {
        val (min, max) = range(axisLeft, entries.map { it.y })
        return bottom - (y - min) / (max - min) * (bottom - top)
    }

    protected fun drawText(canvas: Canvas, text: String, x: Float, y: Float, axis: com.github.mikephil.charting.components.ComponentBase) {
        paint.style = Paint.Style.FILL
        paint.color = axis.textColor
        paint.textSize = textPx(xAxis)
        paint.typeface = axis.typeface
        canvas.drawText(text, x, y, paint)
    }

    /**
     * Draws no description, legend, right axis, grid lines or axis lines. MPAndroidChart draws all
     * of these by default.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (data == null) return
        drawData(canvas)
        // Labels are spaced by the larger of granularity and a fifth of the range, so 0 to 100
        // gives 0, 20 and so on up to 100. labelCount and isGranularityEnabled are ignored, though
        // MPAndroidChart uses them.
        if (axisLeft.isDrawLabelsEnabled) {
            val (min, max) = range(axisLeft, entries.map { it.y })
            val step = axisLeft.granularity.coerceAtLeast((max - min) / 5)
            var y = min
            while (y <= max) {
                drawText(canvas, axisLeft.label(y), 0f, yPx(y), axisLeft)
                y += step
            }
        }
        axisLeft.limitLines.forEach {
            paint.style = Paint.Style.STROKE
            paint.color = it.lineColor
            // The dash is always 10 on, 10 off, whatever lengths and phase enableDashedLine got,
            // and labelPosition is ignored. MPAndroidChart uses both.
            paint.pathEffect = if (it.dashLength > 0) DashPathEffect(floatArrayOf(10f, 10f), 0f) else null
            canvas.drawLine(left, yPx(it.limit), right, yPx(it.limit), paint)
            paint.pathEffect = null
            drawText(canvas, it.label, left + it.xOffset, yPx(it.limit) - 4f, it)
        }
    }

    protected abstract fun drawData(canvas: Canvas)
}

class BarChart(context: Context, attrs: AttributeSet?) : BarLineChartBase<BarData>(context, attrs) {

    override val entries get() = data?.dataSets?.flatMap { it.values } ?: emptyList()

    fun setDrawBarShadow(enabled: Boolean) = Unit
    fun setDrawValueAboveBar(enabled: Boolean) = Unit
    fun setFitBars(enabled: Boolean) = Unit

    override fun drawData(canvas: Canvas) {
        val data = data ?: return
        val barWidth = (right - left) / (entries.size * 2 + 1)
        data.dataSets.forEach { set ->
            set.values.forEach { entry: BarEntry ->
                val center = left + barWidth * (entries.indexOf(entry) * 2 + 1.5f)
                var base = 0f
                entry.yVals.forEachIndexed { i, segment ->
                    paint.style = Paint.Style.FILL
                    paint.color = set.colors[i % set.colors.size]
                    canvas.drawRect(center - barWidth / 2, yPx(base + segment), center + barWidth / 2, yPx(base), paint)
                    base += segment
                    val label = data.valueFormatter?.getBarStackedLabel(segment, entry) ?: ""
                    paint.color = data.valueTextColor
                    paint.textSize = data.valueTextSize * resources.displayMetrics.density
                    canvas.drawText(label, center - barWidth / 2, yPx(base) + paint.textSize, paint)
                }
                drawText(canvas, xAxis.label(entry.x), center - barWidth / 2, bottom + paint.textSize, xAxis)
            }
        }
    }
}

class LineChart(context: Context, attrs: AttributeSet?) : BarLineChartBase<LineData>(context, attrs) {

    override val entries get() = data?.dataSets?.flatMap { it.values } ?: emptyList()

    override fun drawData(canvas: Canvas) {
        if (xAxis.isDrawLabelsEnabled) {
            val (min, max) = range(xAxis, entries.map { it.x })
            var x = min
            while (x <= max) {
                // X labels go under the plot whatever xAxis.position says, and labelRotationAngle
                // is ignored, unlike in MPAndroidChart.
                drawText(canvas, xAxis.label(x), xPx(x), bottom + paint.textSize * 1.5f, xAxis)
                x += xAxis.granularity.coerceAtLeast(1f)
            }
        }
        data?.dataSets?.forEach { set ->
            val density = resources.displayMetrics.density
            set.values.forEachIndexed { i, entry ->
                paint.style = Paint.Style.FILL
                paint.color = set.circleColors[i % set.circleColors.size]
                canvas.drawCircle(xPx(entry.x), yPx(entry.y), set.circleRadius * density, paint)
                set.values.getOrNull(i + 1)?.let {
                    paint.color = set.colors[i % set.colors.size]
                    paint.strokeWidth = set.lineWidth * density
                    canvas.drawLine(xPx(entry.x), yPx(entry.y), xPx(it.x), yPx(it.y), paint)
                }
            }
        }
    }
}
