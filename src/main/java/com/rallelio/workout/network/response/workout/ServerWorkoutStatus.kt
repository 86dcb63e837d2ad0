/*
 * Carries a workout status from the server as raw status and type strings, along with time values
 * that default to 0. fillData turns those strings into the enum-backed properties of
 * IWorkoutStatus.
 */
package com.rallelio.workout.network.response.workout

import com.google.gson.annotations.Expose
import com.rallelio.workout.logic.IWorkoutStatus
import com.rallelio.workout.logic.WorkoutStatusType
import com.rallelio.workout.logic.WorkoutType

class ServerWorkoutStatus(
        @Expose val status: String,
        @Expose override val timeLeft: Long? = 0,
        @Expose override val totalWaitTime: Long? = 0,
        @Expose val type: String? = null
) : IWorkoutStatus {
    /**
     * Unset until fillData runs, so reading it first throws UninitializedPropertyAccessException.
     */
    override lateinit var statusType: WorkoutStatusType

    override var workoutType: WorkoutType? = null

    fun fillData() {
        statusType = WorkoutStatusType.find(status)
        // A null type is passed to find as is.
        workoutType = WorkoutType.find(type)
    }
}
