/*
 * Read-only onboarding payload in which choices such as gender, hours and illnesses stay raw
 * integer codes, and measurements stay strings.
 */
package com.rallelio.workout.projectmodel

interface IOnboardingNetwork {
    val name: String?
    val measurementSystem: Int?
    val gender: Int?
    val age: Int?
    val workoutHours: Int?
    val avatarUrl: String?
    val goal: IGoal?
    val height: String?
    val weight: String?
    val illnesses: List<Int>?
    val timezone: String?
}
