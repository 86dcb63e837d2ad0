/*
 * Describes a workout action with a required type, an optional confirm event and an optional
 * payload. It is Serializable, and so is its payload class.
 */
package com.rallelio.workout.network.response.workout

import com.google.gson.annotations.Expose
import com.rallelio.workout.logic.IWorkoutAction
import java.io.Serializable

class WorkoutAction(
        @Expose override val type: String,
        @Expose override val confirmEvent: String? = null,
        @Expose override val payload: WorkoutPayloadData? = null
) : IWorkoutAction, Serializable
