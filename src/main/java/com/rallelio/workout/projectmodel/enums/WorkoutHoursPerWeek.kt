/*
 * Weekly workout hour ranges, coded 1 to 4 for the server, so ZERO is code 1.
 */
package com.rallelio.workout.projectmodel.enums

import com.rallelio.workout.R

enum class WorkoutHoursPerWeek(val serverValue: Int, val resNameId: Int) {
    ZERO(1, R.string.zero), ZERO_THREE(2, R.string.zero_three),
    THREE_SIX(3, R.string.three_six), MORE_THAN_SIX(4, R.string.more_than_six);

    companion object {
        /**
         * Unmatched codes, including 0, fall back to ZERO rather than failing.
         */
        fun findByServerId(toFindServerValue: Int) =
                WorkoutHoursPerWeek.values().find { it.serverValue == toFindServerValue } ?: ZERO
    }
}
