/*
 * Reply of the challenge history calls. hasMoreData is read from previous_data_available and is
 * false when that field is absent.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class HistoryChallengeResponse(
    @Expose @SerializedName("aggregated_challenges") val aggregatedChallenges: ArrayList<HistoryChallenge>?,
    @Expose @SerializedName("previous_data_available") val hasMoreData: Boolean = false
)
