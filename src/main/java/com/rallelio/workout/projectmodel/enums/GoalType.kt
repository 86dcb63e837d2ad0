/*
 * Goal types with server codes and string resources; findByServerId returns null for unknown
 * codes, such as 4, instead of a fallback.
 */
package com.rallelio.workout.projectmodel.enums

import com.rallelio.workout.R

enum class GoalType(val serverValue: Int, val resNameId: Int) {
    WEIGHT(1, R.string.weight), STAY_FIT(2, R.string.stay_fit), POWER(3, R.string.power);

    companion object {
        fun findByServerId(toFindServerValue: Int) =
                GoalType.values().find { it.serverValue == toFindServerValue }
    }
}
