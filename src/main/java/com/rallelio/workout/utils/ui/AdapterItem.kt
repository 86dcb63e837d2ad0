/*
 * Pairs any nullable value with an integer view type; data-class equality compares both fields.
 */
package com.rallelio.workout.utils.ui

data class AdapterItem(val value: Any?, val viewType: Int)
