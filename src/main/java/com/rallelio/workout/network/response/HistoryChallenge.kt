/*
 * One week of challenge history. fromConverted and toConverted carry no @Expose and stay null
 * until the caller sets them.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class HistoryChallenge(
    @Expose val challenges: ArrayList<Challenge>? = null,
    @Expose val from: String,
    @Expose val to: String,
    @Expose @SerializedName("week_number") val weekNumber: Int
) {
    var fromConverted: String? = null
    var toConverted: String? = null
}
