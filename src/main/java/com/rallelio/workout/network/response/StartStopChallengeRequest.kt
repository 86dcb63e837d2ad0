package com.rallelio.workout.network.response

import com.google.gson.annotations.Expose

/**
 * Names the challenge by the "type" key that Challenge reads its id from.
 */
class StartStopChallengeRequest(@Expose val type: String)
