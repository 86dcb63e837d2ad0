/*
 * IGoal built from server JSON, with the numeric typeId read from the type field. The enum type
 * stays null until init() maps typeId through GoalType.findByServerId.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.rallelio.workout.projectmodel.IGoal
import com.rallelio.workout.projectmodel.enums.GoalType

class GoalNetw(
    @SerializedName("type") @Expose override var typeId: Int? = null,
    @Expose override val targetWeight: String? = null,
    @Expose override val deadlineDate: String? = null
) : IGoal {
    @Expose
    override var initialWeight: String? = null
    override var type: GoalType? = null

    /**
     * When typeId is null, type is left unchanged rather than cleared.
     */
    fun init() {
        typeId?.let {
            type = GoalType.findByServerId(it)
        }
    }
}
