/*
 * Holds a single non-null token string marked @Expose.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose

class WorkoutToken(
    @Expose val token: String
)
