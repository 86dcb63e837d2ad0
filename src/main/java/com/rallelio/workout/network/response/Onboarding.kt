/*
 * Holds a user's onboarding profile for IOnboardingNetwork, with every field nullable and
 * defaulting to null. Height and weight are kept as strings. Gender, measurement system, workout
 * hours and each illness are integers, and the goal is a nested GoalNetw.
 */
package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose
import com.rallelio.workout.projectmodel.IOnboardingNetwork

class Onboarding (
        @Expose override val name: String? = null,
        @Expose override val avatarUrl: String? = null,

        @Expose override val gender: Int? = null,
        @Expose override val measurementSystem: Int? = null,
        @Expose override val age: Int? = null,

        @Expose override val height: String? = null,
        @Expose override val weight: String? = null,

        @Expose override val goal: GoalNetw? = null,
        @Expose override val illnesses: List<Int>? = null,

        @Expose override val workoutHours: Int? = null,

        @Expose override val timezone: String? = null
) : IOnboardingNetwork
