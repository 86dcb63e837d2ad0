/*
 * Challenge as sent by the server. Its id is read from the JSON type field, and isStarted is read
 * from is_subscribed. isStarted defaults to false and is a var, so it can be changed locally.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Challenge(
    @Expose @SerializedName("type") val id: String,
    @Expose val title: String,
    @Expose val description: String,
    @Expose val level: String,
    @Expose val progress: Double,
    @Expose @SerializedName("share_url") val shareUrl: String? = null,
    @Expose @SerializedName("is_subscribed") var isStarted:Boolean = false
)
