/*
 * Body for the profile update call. Height and weight are sent as strings, and illnesses stays
 * null unless given.
 */
package com.rallelio.workout.network.request

import com.google.gson.annotations.Expose

class UpdateUserProfileRequest(
    @Expose var name: String,
    @Expose var age: Int,
    @Expose var gender: Int,
    @Expose var height: String,
    @Expose var weight: String,
    @Expose var illnesses: List<Int>? = null

)
