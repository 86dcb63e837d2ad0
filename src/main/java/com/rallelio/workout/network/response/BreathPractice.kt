/*
 * Breath practice payload returned by both the start and finish calls.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose

class BreathPractice(
    @Expose val id: String,
    @Expose val videoUrl: String
)
