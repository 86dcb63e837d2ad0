/*
 * Wraps each workout server endpoint in a blocking method that returns parsed data, or null, false
 * or 400 when anything goes wrong. Every method tags the thread's network traffic, builds a call
 * on the inherited api object and executes it synchronously on the calling thread. On success it
 * unwraps the data field of the response body. On an unsuccessful HTTP status, most methods pass
 * the raw error body to checkError, which parses it with the inherited gsonParser and forwards its
 * code to applicationHelper.checkSubsExpired. All throwables are caught and logged, so callers
 * never see an exception and must treat null or the default value as failure.
 */
package com.rallelio.workout.network.impl

import android.net.TrafficStats

import com.rallelio.workout.network.BaseNetworkWrapperImpl
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.api.IWorkoutApi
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
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.utils.L
import com.rallelio.workout.utils.interfaces.IApplicationHelper

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Every public method follows the same order: tag the traffic, build the call with a "Bearer "
 * header, execute it, then unwrap the body or inspect the error. Because execute blocks, these
 * methods must not be called on a thread that cannot wait for network I/O.
 */
class WorkoutNetworkImpl(
    private val applicationHelper: IApplicationHelper
) : BaseNetworkWrapperImpl<IWorkoutApi>(), IWorkoutNetwork {
    /**
     * The system property workout.endpoint points the app at another server, such as the
     * replacement in stubs/.
     */
    override val endpoint: String
        get() = System.getProperty("workout.endpoint") ?: "https://api.workout.example/"
    /**
     * Overrides the base class member, returning IWorkoutApi as the interface type the inherited
     * api property is expected to implement.
     */
    override val apiClass: Class<out IWorkoutApi>
        get() = IWorkoutApi::class.java


    override fun googleAuth(authRequest: AuthGoogleRequest): WorkoutToken? {

        // Tags all socket traffic from this thread with 10000 so it is counted under that tag in
        // network statistics. The tag is never cleared, so it stays on the thread after the method
        // returns.
        TrafficStats.setThreadStatsTag(10000)
        try {
            // No bearer header is sent here, unlike the other calls, because this request is what
            // produces a token.
            val requestCall = api.googleAuth(authRequest)
            val response = requestCall.execute()
            if (response.isSuccessful) {
                // A successful status with an empty body, or a body without data, yields null, the
                // same result as a failure.
                return response.body()?.data
            }
        } catch (e: Throwable) {
            // Any exception, from the network or from body parsing, ends here and the method falls
            // through to return null.
            L.e("googleAuth error", e)
        }
        return null
    }

    /**
     * Mirrors googleAuth for the other sign-in provider. An error body is never inspected, so a
     * failed login does not reach checkSubsExpired.
     */
    override fun fbAuth(authRequest: AuthFbRequest): WorkoutToken? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.fbAuth(authRequest)
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            }
        } catch (e: Throwable) {
            L.e("fbAuth error", e)
        }
        return null
    }

    override fun getUserProfile(token: String, validateSubs: Boolean): IUserProfile? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            // The prefix is added here, so callers pass the bare token. A token already starting
            // with "Bearer " would be sent as "Bearer Bearer ...".
            val requestCall = api.getUserProfile("Bearer $token")
            val response = requestCall.execute()
            if (response.isSuccessful) {
                val userProfileNetworkResponse = response.body()
                val profile = userProfileNetworkResponse?.data
                // Runs fillAdditional on the parsed profile before returning it. It is skipped
                // when the body or its data is null.
                profile?.fillAdditional()
                return profile
            } else if (validateSubs) {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("getUserProfile error", e)
        }
        return null
    }

    override fun getMarketUrls(token: String): TvAppUrls? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.getMarketUrls("Bearer $token")
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                // The error body is read as a string and parsed by checkError. A malformed body
                // makes Gson throw, and that throwable is caught and logged below.
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("getMarketUrls error", e)
        }
        return null
    }

    override fun updateProfile(token: String, updateUserProfileRequest: UpdateUserProfileRequest): IUserProfile? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.updateProfile("Bearer $token", updateUserProfileRequest)
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("updateProfile error", e)
        }
        return null
    }

    /**
     * Like the sign-in calls, the onboarding read and save never pass error bodies to checkError,
     * so an error status here returns null silently.
     */
    override fun getOnboarding(token: String): Onboarding? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.getOnboarding("Bearer $token")
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            }
        } catch (e: Throwable) {
            L.e("getOnboarding error", e)
        }
        return null
    }

    override fun saveOnboarding(token: String, onboarding: Onboarding): Onboarding? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.saveOnboarding("Bearer $token", onboarding)
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            }
        } catch (e: Throwable) {
            L.e("saveOnboarding error", e)
        }
        return null
    }

    /**
     * The device code is passed through to the server unchanged.
     */
    override fun connectDevice(token: String, code: String): Boolean {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.connectDevice("Bearer $token", code)
            val response = requestCall.execute()
            if (response.isSuccessful) {
                // Any successful status counts as connected, whatever the body holds. Failures and
                // exceptions return false.
                return true
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("connectDevice error", e)
        }
        return false
    }

    override fun getWorkoutProfile(token: String): WorkoutData? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.getWorkoutProfile("Bearer $token")
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("getWorkoutProfile error", e)
        }
        return null
    }

    override fun getSounds(token: String): List<String>? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.getSounds("Bearer $token")
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("getSounds error", e)
        }
        return null
    }

    override fun getWeightSummary(token: String): WeightSummary? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.getWeightSummary("Bearer $token")
            val response = requestCall.execute()
            if (response.isSuccessful) {
                val summary = response.body()?.data
                // The goal is initialised only when both the summary and its goal are present.
                // Otherwise the summary, or null, is returned as is.
                summary?.goal?.init()
                return summary
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("getWeightSummary error", e)
        }
        return null
    }

    /**
     * The period is forwarded unchanged, so its allowed values and units are set by the server
     * endpoint.
     */
    override fun getWeightStatistic(token: String, period: Int): WeightStatistic? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.getWeightStatistics("Bearer $token", period)
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("getWeightStatistic error", e)
        }
        return null
    }

    override fun startBreathPractice(token: String): BreathPractice? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.startBreathPractice("Bearer $token")
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("startBreathPractice error", e)
        }
        return null
    }

    override fun finishBreathPractice(token: String): BreathPractice? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.finishBreathPractice("Bearer $token")
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("finishBreathPractice error", e)
        }
        return null
    }

    /**
     * Unlike the other methods, this returns an HTTP status code instead of data.
     */
    override fun verifyAndSaveAndroidSubscription(authorization: String, request: VerifyPaymentRequest): Int {
        TrafficStats.setThreadStatsTag(10000)
        try {
            // Here call holds the executed response, not the request.
            val call = api.saveAndroidSubscription("Bearer $authorization", request).execute()
            if (call.isSuccessful) {
                // Returns the real success code, for example 200 or 201, so callers can tell these
                // apart.
                return call.code()
            }
        } catch (e: Throwable) {
            // Logged without a message, unlike the other methods.
            L.e(e)
        }
        // Every failure maps to 400. For example, a 401 or a 500 from the server, or a timeout,
        // all reach this line and yield 400. This method never calls checkError, so the server's
        // error code is not forwarded.
        return 400
    }

    override fun getAchievements(token: String): List<Achievement>? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val response = api.getAchievements("Bearer $token").execute()
            if (response.isSuccessful) {
                // apply returns the same list after init has run on each achievement. An empty
                // list is returned empty, and a missing data field gives null.
                return response.body()?.data?.apply { forEach { it.init() } }
            } else {
                checkError(response.errorBody()?.string())
            }

        } catch (e: Throwable) {
            L.e("getAchievements error", e)
        }
        return null
    }

    override fun getChallenges(token: String): List<Challenge>? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            // Calls the endpoint for current challenges. The week-range variants below return a
            // different response type.
            val response = api.getCurrChallenges("Bearer $token").execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                checkError(response.errorBody()?.string())
            }

        } catch (e: Throwable) {
            L.e("getChallenges error", e)
        }
        return null
    }

    override fun getHistoryChallenges(token: String, fromWeek: Int, toWeek: Int): HistoryChallengeResponse? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            // fromWeek and toWeek are forwarded unchanged. This method does not check their order.
            val response = api.getChallengesRange("Bearer $token", fromWeek, toWeek).execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                checkError(response.errorBody()?.string())
            }

        } catch (e: Throwable) {
            L.e("getHistoryChallenges error", e)
        }
        return null
    }

    override fun getChallengesForLastWeeks(token: String, count: Int): HistoryChallengeResponse? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            // count is forwarded unchanged and selects how many recent weeks the server reports.
            val response = api.getChallengesForLastWeeks("Bearer $token", count).execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                checkError(response.errorBody()?.string())
            }

        } catch (e: Throwable) {
            L.e("getChallengesForLastWeeks error", e)
        }
        return null

    }

    /**
     * Starting and stopping share one request type and differ only in the endpoint called.
     */
    override fun startChallenge(token: String, challengeRequest: StartStopChallengeRequest): Challenge? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.startChallenge("Bearer $token", challengeRequest)
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("startChallenge error", e)
        }
        return null
    }

    override fun stopChallenge(token: String, challengeRequest: StartStopChallengeRequest): Challenge? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.stopChallenge("Bearer $token", challengeRequest)
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("stopChallenge error", e)
        }
        return null
    }

    override fun updateProfileImage(token: String, file: File): IUserProfile? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            // The file is only streamed when the request body is written, so a missing or
            // unreadable file fails during execute. That throwable is caught and the method
            // returns null.
            val requestFile = RequestBody.create(MediaType.parse("image/*"), file)
            // Sends the file as the multipart part named "image", using its own file name as the
            // upload name.
            val body = MultipartBody.Part.createFormData("image", file.name, requestFile)
            val requestCall = api.updateProfileImage("Bearer $token", body)
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("updateProfileImage error", e)
        }
        return null
    }

    /**
     * Returns the server's copy of the workout data, which may differ from the data sent.
     */
    override fun updateWorkoutData(token: String, data: WorkoutData): WorkoutData? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.updateWorkoutData("Bearer $token", data)
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("updateWorkoutData error", e)
        }
        return null
    }

    override fun sendEvent(token: String, eventRequest: EventRequest): ArrayList<WorkoutAction>? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.sendEvent("Bearer $token", eventRequest)
            val response = requestCall.execute()
            if (response.isSuccessful) {
                val workoutActions = response.body()?.data

                // Spaces in each action's video URL are replaced in place before the list is
                // returned. For example, "my clip.mp4" becomes "my+clip.mp4". Null or empty URLs
                // are left alone.
                workoutActions?.forEach { workoutAction ->
                    val url = workoutAction.payload?.videoUrl
                    if (!url.isNullOrEmpty()) {
                        // payload is smart-cast to non-null here, because url can only be
                        // non-empty when payload exists.
                        workoutAction.payload.videoUrl = url.replace(' ', '+')
                    }
                }

                return workoutActions
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("sendEvent error", e)
        }
        return null
    }

    /**
     * fillData runs on the parsed status before it is returned, and is skipped when data is
     * absent.
     */
    override fun getStatus(token: String): ServerWorkoutStatus? {
        TrafficStats.setThreadStatsTag(10000)
        try {
            val requestCall = api.getStatus("Bearer $token")
            val response = requestCall.execute()
            if (response.isSuccessful) {
                return response.body()?.data?.apply { fillData() }
            } else {
                checkError(response.errorBody()?.string())
            }
        } catch (e: Throwable) {
            L.e("getStatus error", e)
        }
        return null
    }

    /**
     * Only shared helper. It runs only after an unsuccessful status and only for the methods that
     * call it. A parse failure throws, and the calling method's catch block logs it under that
     * method's message.
     */
    protected fun checkError(errBody: String?) {
        if (errBody != null) {
            val response = gsonParser.fromJson(errBody, BaseResponse::class.java)
            if (response != null) {
                // The parsed code is forwarded whatever its value. Any reaction, such as a
                // subscription-expiry check, is left to applicationHelper.
                applicationHelper.checkSubsExpired(response.code)
            }
        }
    }

}
