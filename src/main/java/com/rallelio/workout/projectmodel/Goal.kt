/*
 * Goal record whose typeId is copied from type once, at construction: Goal(POWER) gives 3, and
 * later type changes leave typeId as it was.
 */
package com.rallelio.workout.projectmodel

import com.rallelio.workout.projectmodel.enums.GoalType

class Goal(
        override var type: GoalType? = null, override val targetWeight: String? = null,
        override val deadlineDate: String? = null, override var initialWeight: String? = null
) : IGoal {
    override var typeId = type?.serverValue
}
