/*
 * Holds shared US-locale date formats and Calendar helpers that measure time from now to a
 * timestamp, move and count months, and shift epoch millis between UTC and another zone. Every
 * helper builds its Calendar with Calendar.getInstance, so it uses the default time zone and the
 * moment of the call. toLocalTime and toUTC both go through convertTime, which adds the difference
 * between the two zones' offsets at the given instant.
 */
package com.rallelio.workout.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object TimeUtils {
    val UTC_TIME_ZONE = TimeZone.getTimeZone("UTC")

    val DATE_FORMAT = SimpleDateFormat("dd MMM yyyy", Locale.US)
    val CHART_DATE_FORMAT = SimpleDateFormat("dd MMM yyyy", Locale.US)
    val CHALLENGE_HISTORY_DATE_FORMAT = SimpleDateFormat("dd.MM.yyyy", Locale.US)

    /**
     * hh is the 12-hour clock field, so values run from 01 to 12.
     */
    val HOURS_TIME_FORMAT = SimpleDateFormat("hh:mm:ss", Locale.US)
    val MINUTES_TIME_FORMAT = SimpleDateFormat("mm:ss", Locale.US)

    val SERVER_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    val LINE_CHART_MONTH_DATE_FORMAT = SimpleDateFormat("dd MMM", Locale.US)
    val LINE_CHART_WEEK_DATE_FORMAT = SimpleDateFormat("EEE", Locale.US)
    val LINE_CHART_YEAR_DATE_FORMAT = SimpleDateFormat("MMM", Locale.US)
    /**
     * The doubled quote writes a literal apostrophe between the month and the two-digit year.
     */
    val LINE_CHART_LONG_YEAR_DATE_FORMAT = SimpleDateFormat("MMM''yy", Locale.US)

    fun reformatServerDate(serverDate: String): String {
        // Reads yyyy-MM-dd and writes dd.MM.yyyy; parse throws ParseException on text that does
        // not start with that pattern.
        return CHALLENGE_HISTORY_DATE_FORMAT.format(SERVER_DATE_FORMAT.parse(serverDate))
    }

    /**
     * monthOfYear is the zero-based Calendar.MONTH value, and the result is midnight in the
     * default zone.
     */
    fun getCalendarFromInt(year: Int, monthOfYear: Int, dayOfMonth: Int): Calendar {
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, monthOfYear)
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal
    }

    /**
     * A past timestamp gives null; toDays truncates, so a timestamp 36 hours ahead gives 1.
     */
    fun getDaysToDate(timestamp: Long): Long? {
        val cal = Calendar.getInstance()
        val calCurrent = Calendar.getInstance()
        cal.timeInMillis = timestamp
        return if (cal.before(calCurrent))
            null
        else
            TimeUnit.MILLISECONDS.toDays(cal.timeInMillis - calCurrent.timeInMillis)
    }

    /**
     * Takes the distance in whichever direction, so the result is never null despite the Long?
     * type.
     */
    fun getDaysToAnyDate(timestamp: Long): Long? {
        val cal = Calendar.getInstance()
        val calCurrent = Calendar.getInstance()
        cal.timeInMillis = timestamp
        return if (cal.before(calCurrent))
            TimeUnit.MILLISECONDS.toDays(calCurrent.timeInMillis - cal.timeInMillis)
        else
            TimeUnit.MILLISECONDS.toDays(cal.timeInMillis - calCurrent.timeInMillis)
    }

    /**
     * Works like getDaysToDate but in whole hours: 90 minutes ahead gives 1.
     */
    fun getHoursToDate(timestamp: Long): Long? {
        val cal = Calendar.getInstance()
        val calCurrent = Calendar.getInstance()
        cal.timeInMillis = timestamp
        return if (cal.before(calCurrent))
            null
        else
            TimeUnit.MILLISECONDS.toHours(cal.timeInMillis - calCurrent.timeInMillis)
    }

    fun getSecondsToDate(timestamp: Long): Long? {
        val cal = Calendar.getInstance()
        val calCurrent = Calendar.getInstance()
        cal.timeInMillis = timestamp
        return if (cal.before(calCurrent))
            null
        else
            TimeUnit.MILLISECONDS.toSeconds(cal.timeInMillis - calCurrent.timeInMillis)
    }

    /**
     * A negative countOfMonths moves forward; Calendar clamps the day, so the 31st minus one month
     * into a 30-day month lands on the 30th.
     */
    fun minusMonth(date: Date, countOfMonths: Int): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.MONTH, countOfMonths * -1)
        return Date(cal.timeInMillis)
    }

    /**
     * The earlier of the two dates is stepped forward, so argument order does not change the
     * result.
     */
    fun monthsBetween(startDate: Date, endDate: Date): Int {
        val cal = Calendar.getInstance()
        val newDate: Date
        if (startDate.before(endDate)) {
            cal.time = startDate
            newDate = endDate
        } else {
            cal.time = endDate
            newDate = startDate
        }
        var monthCount = 0
        // Counts steps until passing the later date, then subtracts one. 1 Jan to 15 Mar steps
        // three times and returns 2, 1 Jan to 1 Feb returns 1, and equal dates return 0.
        while (!cal.time.after(newDate)) {
            cal.add(Calendar.MONTH, 1)
            monthCount++
        }
        return monthCount - 1
    }

    fun toLocalTime(time: Long, to: TimeZone): Long {
        return convertTime(time, UTC_TIME_ZONE, to)
    }

    fun toUTC(time: Long, from: TimeZone): Long {
        return convertTime(time, from, UTC_TIME_ZONE)
    }

    private fun convertTime(time: Long, from: TimeZone, to: TimeZone): Long {
        return time + getTimeZoneOffset(time, from, to)
    }

    /**
     * Both branches reduce to rawOffsetTo minus rawOffsetFrom: from UTC (0) to a +2h zone
     * (7,200,000) gives 7,200,000, and from -5h (-18,000,000) to UTC gives 18,000,000.
     */
    private fun getTimeZoneOffset(time: Long, from: TimeZone, to: TimeZone): Long {
        val rawOffsetFrom = from.getOffset(time)
        val rawOffsetTo = to.getOffset(time)

        val result: Int

        if (rawOffsetFrom >= 0) {
            val convertFromFirst = if(rawOffsetTo > 0) rawOffsetTo * -1 else abs(rawOffsetTo)
            result = (rawOffsetFrom + convertFromFirst) * -1
        } else {
            val convertFromFirst = if(rawOffsetTo <= 0) abs(rawOffsetTo) * -1 else rawOffsetTo
            result = abs(rawOffsetFrom) + convertFromFirst
        }

        return result.toLong()
    }
}
