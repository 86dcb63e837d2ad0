/*
 * Carries optional action details: video URL, total and completed time, full and short names,
 * exercise duration and average heart rate.
 */
package com.rallelio.workout.network.response.workout

import com.google.gson.annotations.Expose
import java.io.Serializable

class WorkoutPayloadData(
        @Expose var videoUrl: String? = null,
        @Expose val totalTime: Long? = null,
        @Expose val completedTime: Long? = null,
        @Expose val fullName: String? = null,
        @Expose val shortName: String? = null,
        @Expose val exerciseDuration: Long? = null,
        @Expose val avgHeartRate: Long? = null
) : Serializable
