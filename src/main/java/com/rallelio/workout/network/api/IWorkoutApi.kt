/*
 * Declares the Retrofit endpoints the app uses to reach its workout backend: sign-in, training
 * events and status, onboarding, profile and avatar, breath practice, challenges, weight data and
 * payment receipts. Each method only builds a Call, and nothing is sent until the caller executes
 * or enqueues it. The two sign-in calls take no header and return a WorkoutToken. Every other call
 * sends the caller's token string in the X-MOBILE-AUTH-TOKEN header. Most replies come wrapped in
 * BaseResponse, with the typed payload in its data field.
 */
package com.rallelio.workout.network.api

import com.rallelio.workout.network.auth.AuthFbRequest
import com.rallelio.workout.network.auth.AuthGoogleRequest
import com.rallelio.workout.network.request.UpdateUserProfileRequest
import com.rallelio.workout.network.request.VerifyPaymentRequest
import com.rallelio.workout.network.response.Achievement
import com.rallelio.workout.network.response.BaseResponse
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
import com.rallelio.workout.projectmodel.user.UserProfile

import java.util.ArrayList

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface IWorkoutApi {

    @POST("api/v1/public/auth/facebook")
    fun fbAuth(@Body request: AuthFbRequest): Call<BaseResponse<WorkoutToken>>

    /**
     * Google sign-in differs from the Facebook call only in its body, which sends a code field
     * where Facebook sends a token.
     */
    @POST("api/v1/public/auth/google")
    fun googleAuth(@Body request: AuthGoogleRequest): Call<BaseResponse<WorkoutToken>>

    /**
     * Posts one training event, optionally with a pulse value, and receives the list of
     * WorkoutAction items the server answers with.
     */
    @POST("api/v1/training")
    fun sendEvent(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String, @Body request: EventRequest): Call<BaseResponse<ArrayList<WorkoutAction>>>

    @GET("api/v1/training/status")
    fun getStatus(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String): Call<BaseResponse<ServerWorkoutStatus>>

    @GET("api/v1/training/sounds")
    fun getSounds(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String): Call<BaseResponse<List<String>>>

    @GET("api/v1/onboarding")
    fun getOnboarding(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String): Call<BaseResponse<Onboarding>>

    @PUT("api/v1/onboarding")
    fun saveOnboarding(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String, @Body onboarding: Onboarding): Call<BaseResponse<Onboarding>>

    @GET("api/v1/achievement")
    fun getAchievements(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String): Call<BaseResponse<ArrayList<Achievement>>>

    /**
     * Unlike the other calls, the reply is read as a plain String rather than a BaseResponse
     * envelope, so no code, message or data fields are parsed from it.
     */
    @POST("api/v1/payment/google/receipt")
    fun saveAndroidSubscription(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String, @Body request: VerifyPaymentRequest): Call<String>

    @Multipart
    @POST("api/v1/profile/avatar/upload")
    fun updateProfileImage(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String, @Part file: MultipartBody.Part): Call<BaseResponse<UserProfile>>

    /**
     * Writes the profile with POST to the same path that getUserProfile reads with GET, and both
     * reply with the full UserProfile.
     */
    @POST("api/v1/profile")
    fun updateProfile(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String, @Body updateUserProfileRequest: UpdateUserProfileRequest): Call<BaseResponse<UserProfile>>

    @GET("api/v1/profile")
    fun getUserProfile(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String): Call<BaseResponse<UserProfile>>

    @POST("api/v1/breath_practice/finish")
    fun finishBreathPractice(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String): Call<BaseResponse<BreathPractice>>

    @POST("api/v1/breath_practice/start")
    fun startBreathPractice(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String): Call<BaseResponse<BreathPractice>>

    @GET("/api/v1/public/store_links")
    fun getMarketUrls(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String): Call<BaseResponse<TvAppUrls>>

    @GET("api/v1/profile/workout")
    fun getWorkoutProfile(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String): Call<BaseResponse<WorkoutData>>

    @POST("/api/v1/profile/workout")
    fun updateWorkoutData(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String, @Body request:WorkoutData): Call<BaseResponse<WorkoutData>>

    /**
     * The code argument goes out as the deviceId query parameter, so code "A1" requests
     * api/v1/connect?deviceId=A1. The reply payload is untyped Any.
     */
    @GET("api/v1/connect")
    fun connectDevice(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String, @Query("deviceId") code: String): Call<BaseResponse<Any>>

    @GET("api/v1/challenge/current")
    fun getCurrChallenges(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String): Call<BaseResponse<ArrayList<Challenge>>>

    /**
     * The count is placed into the path, so count 4 requests api/v1/challenge/last_weeks/4. The
     * reply says whether older weeks are available.
     */
    @GET("api/v1/challenge/last_weeks/{count}")
    fun getChallengesForLastWeeks(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String, @Path("count") count: Int): Call<BaseResponse<HistoryChallengeResponse>>

    /**
     * fromWeek and toWeek fill the two path segments in order, so 3 and 5 request
     * api/v1/challenge/range_weeks/3/5.
     */
    @GET("api/v1/challenge/range_weeks/{fromWeek}/{toWeek}")
    fun getChallengesRange(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String, @Path("fromWeek") fromWeek: Int, @Path("toWeek") toWeek: Int): Call<BaseResponse<HistoryChallengeResponse>>

    /**
     * Subscribe and unsubscribe send the same StartStopChallengeRequest body type, and both return
     * the affected Challenge.
     */
    @POST("api/v1/challenge/subscribe")
    fun startChallenge(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String, @Body request: StartStopChallengeRequest): Call<BaseResponse<Challenge>>

    @POST("api/v1/challenge/unsubscribe")
    fun stopChallenge(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String, @Body request: StartStopChallengeRequest): Call<BaseResponse<Challenge>>

    @GET("api/v1/weight/summary")
    fun getWeightSummary(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String): Call<BaseResponse<WeightSummary>>

    /**
     * period is sent as a query parameter, so period 30 appends ?period=30.
     */
    @GET("api/v1/weight/statistics")
    fun getWeightStatistics(@Header("X-MOBILE-AUTH-TOKEN") authHeader: String, @Query("period") period: Int): Call<BaseResponse<WeightStatistic>>
}
