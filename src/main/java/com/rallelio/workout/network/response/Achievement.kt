/*
 * Server achievement whose isNew and userHasIt flags stay false until init() derives them from
 * receivedAtTimestamp.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.Calendar

class Achievement(
    @Expose val title: String,
    @Expose var icon: String?,
    @Expose @SerializedName("received_at") val receivedAtTimestamp: Long?,
    @Expose val description: String? = null
) {
    var isNew: Boolean = false
    var userHasIt: Boolean = false

    fun init() {
        val timeNewDelta = 2L * 24 * 60 * 60 * 1000 // 2 days
        // The timestamp is read as seconds and scaled to milliseconds. A badge received 1 day ago
        // counts as new, and one received 3 days ago does not.
        isNew =
            receivedAtTimestamp != null && (receivedAtTimestamp * 1000 + timeNewDelta) >= Calendar.getInstance().time.time
        // A null or zero timestamp means the achievement is not earned.
        userHasIt = receivedAtTimestamp != null && receivedAtTimestamp > 0
    }
}
