/*
 * Pairs a nullable weight summary with the unit-system flag.
 */
package com.rallelio.workout.projectmodel.weight

import com.rallelio.workout.network.response.WeightSummary

class WeightSummaryData(val weightSummary: WeightSummary?, val isMetricSystem: Boolean)
