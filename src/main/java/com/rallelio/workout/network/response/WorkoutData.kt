/*
 * Carries weight, measurement system code and current goal, each defaulting to null.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose

class WorkoutData(
        @Expose val weight: String? = null,
        @Expose val measurementSystem: Int? = null,
        @Expose val currentGoal: GoalNetw? = null
)
