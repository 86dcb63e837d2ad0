/*
 * Declares the backend calls for sign-in, profile and onboarding, workout data and events, weight
 * statistics, subscriptions, devices, challenges, achievements and breath practice. A caller first
 * obtains a WorkoutToken through one of the sign-in methods and then passes a String credential to
 * each later call. Most methods return a nullable model. verifyAndSaveAndroidSubscription returns
 * a plain Int and connectDevice a plain Boolean, so those two report their outcome through the
 * value itself and never through null.
 */
package com.rallelio.workout.network

import com.rallelio.workout.network.auth.AuthFbRequest
import com.rallelio.workout.network.auth.AuthGoogleRequest
import com.rallelio.workout.network.request.UpdateUserProfileRequest
import com.rallelio.workout.network.request.VerifyPaymentRequest
import com.rallelio.workout.network.response.Achievement
import com.rallelio.workout.network.response.BreathPractice
import com.rallelio.workout.network.response.Challenge
import com.rallelio.workout.network.response.EventRequest
import com.rallelio.workout.network.response.HistoryChallengeResponse
import com.rallelio.workout.network.response.Onboarding
import com.rallelio.workout.network.response.StartStopChallengeRequest
import com.rallelio.workout.network.response.TvAppUrls
import com.rallelio.workout.network.response.WeightStatistic
import com.rallelio.workout.network.response.WeightSummary
import com.rallelio.workout.network.response.WorkoutData
import com.rallelio.workout.network.response.WorkoutToken
import com.rallelio.workout.network.response.workout.ServerWorkoutStatus
import com.rallelio.workout.network.response.workout.WorkoutAction
import com.rallelio.workout.projectmodel.IUserProfile
import java.io.File
import java.util.ArrayList

/**
 * Every method except the two auth calls and endpoint takes a String credential as its first
 * argument. Results come back as return values rather than callbacks; a failed call gives null.
 */
interface IWorkoutNetwork {

  /**
   * The two sign-in methods take a request object of the matching type instead of a credential;
   * either may return a null token.
   */
  fun googleAuth(authRequest: AuthGoogleRequest): WorkoutToken?
  fun fbAuth(authRequest: AuthFbRequest): WorkoutToken?

  fun getUserProfile(
    token: String, validateSubs: Boolean
  ): IUserProfile?

  fun updateProfile(
    token: String, updateUserProfileRequest: UpdateUserProfileRequest
  ): IUserProfile?

  fun updateProfileImage(
    token: String, file: File
  ): IUserProfile?

  fun getOnboarding(token: String): Onboarding?

  fun saveOnboarding(
    token: String
    , onboarding: Onboarding
  ): Onboarding?

  fun getSounds(
    token: String
  ): List<String>?

  fun getWorkoutProfile(
    token: String
  ): WorkoutData?

  fun updateWorkoutData(
    token: String
    , data: WorkoutData
  ): WorkoutData?

  fun getWeightStatistic(
    token: String
    , period: Int
  ): WeightStatistic?

  fun getWeightSummary(
    token: String
  ): WeightSummary?

  fun sendEvent(
    token: String
    , eventRequest: EventRequest
  ): ArrayList<WorkoutAction>?

  fun verifyAndSaveAndroidSubscription(
    authorization: String
    , request: VerifyPaymentRequest
  ): Int

  /**
   * getStatus returns a nullable ServerWorkoutStatus. connectDevice, just below, pairs a device by
   * the given code and answers with a non-null Boolean.
   */
  fun getStatus(
    token: String
  ): ServerWorkoutStatus?

  fun connectDevice(
    token: String
    , code: String
  ): Boolean

  /**
   * The two challenge-history calls share HistoryChallengeResponse: one selects weeks by a
   * fromWeek..toWeek range, the other by a count of recent weeks. The read-only endpoint String
   * closes the interface.
   */
  fun getMarketUrls(
    token: String
  ): TvAppUrls?

  fun getChallenges(
    token: String
  ): List<Challenge>?

  fun getHistoryChallenges(
    token: String,
    fromWeek: Int,
    toWeek: Int
  ): HistoryChallengeResponse?

  fun getChallengesForLastWeeks(
    token: String,
    count: Int
  ): HistoryChallengeResponse?

  fun startChallenge(
    token: String
    , challengeRequest: StartStopChallengeRequest
  ): Challenge?

  fun stopChallenge(
    token: String
    , challengeRequest: StartStopChallengeRequest
  ): Challenge?

  fun getAchievements(
    token: String
  ): List<Achievement>?

  fun startBreathPractice(
    token: String
  ): BreathPractice?

  fun finishBreathPractice(
    token: String
  ): BreathPractice?

  val endpoint: String
}
