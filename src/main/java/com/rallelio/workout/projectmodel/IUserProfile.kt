/*
 * Mutable user profile contract that pairs enum-typed choices with the raw-code fields of
 * IOnboardingNetwork. Height and weight are kept as strings in plain, metric and Brit variants,
 * and britishHeight is exposed as a pair. A profile can be refreshed from onboarding data,
 * WorkoutData or another profile, each accepted as nullable, and reset with clear.
 */
package com.rallelio.workout.projectmodel

import com.rallelio.workout.network.response.WorkoutData
import com.rallelio.workout.projectmodel.enums.Gender
import com.rallelio.workout.projectmodel.enums.GoalType
import com.rallelio.workout.projectmodel.enums.Illnesses
import com.rallelio.workout.projectmodel.enums.WorkoutHoursPerWeek

interface IUserProfile {
    var name: String?
    var hasValidSubscription: Boolean
    var isOnboardingFinished: Boolean
    var isMetricSystem: Boolean
    var avatarUrl: String?
    var workoutHours: WorkoutHoursPerWeek?
    var goalType: GoalType?
    var deadline: Long?
    var targetWeight: String?
    val goal: IGoal?
    var illnesses: List<Illnesses>?
    var gender: Gender?
    var heightMetric: String?
    var heightBrit: String?
    var height: String?
    var weightMetric: String?
    var weightBrit: String?
    var weight: String?
    var measurementSystem: Int?
    var age: Int?
    var initialWeight: String?
    val britishHeight: Pair<String, String>?
    fun fillAdditional()
    fun updateProfile(from: IOnboardingNetwork?)
    fun updateProfile(from: WorkoutData?)
    fun updateProfile(from: IUserProfile?)
    fun clear()
}
