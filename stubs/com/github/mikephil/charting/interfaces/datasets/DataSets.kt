// Stand-in for MPAndroidChart 3.1 (com.github.PhilJay:MPAndroidChart), which no registry here
// serves: the data-set interfaces. Only the members the app calls.
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry

interface IDataSet<T : Entry> {
    val values: List<T>
    val colors: List<Int>
}

interface IBarDataSet : IDataSet<BarEntry>

interface ILineDataSet : IDataSet<Entry> {
    val circleColors: List<Int>
    val lineWidth: Float
    val circleRadius: Float
}
