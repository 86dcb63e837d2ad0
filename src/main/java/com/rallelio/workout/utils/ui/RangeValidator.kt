/*
 * Limits a Material date picker to an inclusive range of timestamps, and survives parcelling by
 * writing and reading both bounds in the same order.
 */
package com.rallelio.workout.utils.ui

import android.os.Parcel
import android.os.Parcelable
import com.google.android.material.datepicker.CalendarConstraints

class RangeValidator(
    private val minDate: Long,
    private val maxDate: Long
) : CalendarConstraints.DateValidator {

    override fun isValid(date: Long): Boolean {
        // Both ends are inclusive: with min 100 and max 200, the values 100 and 200 pass and 201
        // fails.
        return minDate <= date && maxDate >= date
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(minDate)
        parcel.writeLong(maxDate)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RangeValidator> = Creator()
    }

    class Creator : Parcelable.Creator<RangeValidator> {
        override fun createFromParcel(parcel: Parcel): RangeValidator {
            // Reads min and then max, which matches the write order because Kotlin evaluates
            // arguments left to right.
            return RangeValidator(parcel.readLong(), parcel.readLong())
        }

        override fun newArray(size: Int): Array<RangeValidator?> {
            return arrayOfNulls(size)
        }

    }

}
