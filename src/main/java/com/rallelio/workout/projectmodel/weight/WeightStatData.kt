/*
 * Carries weight statistics, the chosen interval, an optional goal and the unit-system flag
 * together; the statistics and the goal may be null.
 */
package com.rallelio.workout.projectmodel.weight

import com.rallelio.workout.network.response.WeightStatistic
import com.rallelio.workout.projectmodel.IGoal

class WeightStatData(
    val weightStatistic: WeightStatistic?,
    val statInterval: StatInterval,
    val goal: IGoal?,
    val isMetricSystem: Boolean
)
