/*
 * Illness choices with server codes 1 to 4 and display strings.
 */
package com.rallelio.workout.projectmodel.enums

import com.rallelio.workout.R

enum class Illnesses(val serverValue: Int, val resNameId: Int) {
    NONE(1, R.string.none),
    CARDIOVASCULAR_DESEASES(2, R.string.cardiovascular_diseases),
    DIABETES(3, R.string.diabetes),
    DIZZINESS(4, R.string.dizziness);

    companion object {
        /**
         * Linear search over the values; unmatched codes such as 5 or 0 fall back to NONE.
         */
        fun findByServerId(toFindServerValue: Int) =
            Illnesses.values().find { it.serverValue == toFindServerValue } ?: NONE
    }
}
