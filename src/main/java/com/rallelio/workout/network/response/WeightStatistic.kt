/*
 * Wraps a list of weight readings that defaults to null.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose

class WeightStatistic (
        @Expose val userWeights: ArrayList<WeightStat>? = null
)
