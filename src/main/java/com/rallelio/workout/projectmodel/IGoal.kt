/*
 * Goal contract holding the type both as enum and raw id, plus string weights.
 */
package com.rallelio.workout.projectmodel

import com.rallelio.workout.projectmodel.enums.GoalType

interface IGoal {
    var typeId: Int?
    var type: GoalType?
    val targetWeight: String?
    val deadlineDate: String?
    var initialWeight: String?
}
