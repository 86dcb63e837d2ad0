/*
 * Pairs one weight reading with its date, both as non-null strings.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose

class WeightStat(
        @Expose val weight: String,
        @Expose val date: String
)
