/*
 * A workout action: its type, an optional confirm event and a payload.
 */
package com.rallelio.workout.logic

import com.rallelio.workout.network.response.workout.WorkoutPayloadData

interface IWorkoutAction {
    val type: String
    val confirmEvent: String?
    val payload: WorkoutPayloadData?
}
