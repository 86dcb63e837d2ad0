/*
 * Checks the chart axis and value formatters by calling getAxisLabel or getBarStackedLabel
 * directly and comparing the returned strings, with no chart built. Each formatter is given the
 * labels it knows, and the checks expect an empty string for a position that has no label.
 */
package com.rallelio.workout.chart

import com.github.mikephil.charting.data.BarEntry
import org.junit.Assert.assertEquals
import org.junit.Test

class AxisValueFormattersTest {

    @Test
    fun axisLabelsFollowTheirPositions() {
        // Labels are indexed from the second argument, so position 1 gives "Mon" and 7 gives
        // "Sun". Position 8 is past the seventh label and gives "".
        val week = XAxisWeekValueFormatter(listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"), 1)
        assertEquals(listOf("Mon", "Sun", ""), listOf(1f, 7f, 8f).map { week.getAxisLabel(it, null) })

        // Only the three given positions 1, 15 and 30 have text. Position 2 falls between them and
        // yields "".
        val month = XAxisMonthValueFormatter(1f, "30 days ago", 15f, "15 days ago", 30f, "today")
        assertEquals(listOf("30 days ago", "", "15 days ago", "today"), listOf(1f, 2f, 15f, 30f).map { month.getAxisLabel(it, null) })

        // Fourteen labels for the positions 0 to 12: the oldest label is never shown.
        val year = XAxisYearValueFormatter((0..13).map { "m$it" }, 0)
        assertEquals(listOf("m1", "m13"), listOf(0f, 12f).map { year.getAxisLabel(it, null) })

        // The unit follows a space. 72.5 keeps its decimal and 60 is printed without one.
        assertEquals("72.5 kg", YAxisWeightFormatter("kg").getAxisLabel(72.5f, null))
        assertEquals("60 lbs", YAxisWeightFormatter("lbs").getAxisLabel(60f, null))

        val single = OneIndexAxisValueFormatter("01 Jan 2026")
        assertEquals(listOf("", "01 Jan 2026"), listOf(0f, 1f).map { single.getAxisLabel(it, null) })
    }

    @Test
    fun stackedBarIsLabelledOnceWithItsWholeValue() {
        val formatter = ChartValueFormatter(" kg", 1)
        val bar = BarEntry(0f, floatArrayOf(43f, 10f, 27.46f))
        // Each stack segment is passed in turn, and only the last one, 27.46, is labelled. Its
        // label is the whole bar, 43 + 10 + 27.46 = 80.46, rounded to one decimal as 80.5, with
        // the " kg" suffix appended as given, leading space included.
        assertEquals(listOf("", "", "80.5 kg"), bar.yVals.map { formatter.getBarStackedLabel(it, bar) })
    }
}
