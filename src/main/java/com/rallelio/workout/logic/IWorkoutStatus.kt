package com.rallelio.workout.logic

/**
 * timeLeft and totalWaitTime count seconds.
 */
interface IWorkoutStatus {
    val statusType: WorkoutStatusType
    val workoutType: WorkoutType?
    val timeLeft: Long?
    val totalWaitTime: Long?
}

/**
 * The status before the server's answer arrives, or when there is none.
 */
class NotInitializedWorkoutStatus : IWorkoutStatus {
    override val statusType = WorkoutStatusType.NOT_INITIALIZED
    override val workoutType: WorkoutType? = null
    override val timeLeft: Long? = null
    override val totalWaitTime: Long? = null
}
