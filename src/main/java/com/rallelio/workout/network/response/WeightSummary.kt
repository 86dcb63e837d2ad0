/*
 * Summarises weight as the last and previous readings, a goal and a non-null body mass index.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose

class WeightSummary (
        @Expose val lastWeight: WeightStat? = null,
        @Expose val previousWeight: WeightStat? = null,
        @Expose val goal: GoalNetw? = null,
        @Expose val bodyMassIndex: Double
)
