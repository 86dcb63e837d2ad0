/*
 * Gives each history row kind an integer view type id, which the history adapter compares with
 * AdapterItem.viewType.
 */
package com.rallelio.workout.ui.challenges

enum class HistoryAdapterType(val id: Int) {
    TYPE_DATE(1),
    TYPE_CHALLENGE(2)
}
