/*
 * Fixes, for each statistics interval, its span in days and its count of values.
 */
package com.rallelio.workout.projectmodel.weight

enum class StatInterval(val countOfDays: Int, val countOfValuesInPeriod: Int) {
    WEEK(7, 7),
    MONTH(30, 30),
    YEAR(365, 13)
}
