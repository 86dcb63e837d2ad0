/*
 * Pairs a timer's total length with the time still remaining.
 */
package com.rallelio.workout.projectmodel

class TimerValue(val totalValue: Long, val timeLeftValue: Long)
