/*
 * Edits the user's workout goal by reading and writing workout data over the network, and reports
 * each outcome to the view as events. On construction it publishes the injected profile at once
 * and, when online, refreshes it from the server by uid. The setGoal functions build a WorkoutData
 * for a weight, power or stay-fit goal, and a weight goal is first validated against the profile's
 * unit system. When the profile has no goal yet, the data is sent straight away through
 * updateWorkoutData. Otherwise it goes out through showProgressLostDialogEvent, and nothing is
 * sent until updateWorkoutData is called with it.
 */
package com.rallelio.workout.ui.usergoals.edit

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.Constants
import com.rallelio.workout.logic.IWorkoutLogic
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.response.GoalNetw
import com.rallelio.workout.network.response.WorkoutData
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.projectmodel.enums.GoalType
import com.rallelio.workout.utils.TimeUtils
import com.rallelio.workout.utils.interfaces.INetworkUtils
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditUserGoalsViewModel(
    private val network: IWorkoutNetwork,
    private val networkUtils: INetworkUtils,
    private val prefs: IPrefs,
    private val userProfileIn: IUserProfile,
    private val workoutLogic: IWorkoutLogic
) : ViewModel() {

    val showNoInternetError = LiveEvent<Any>()
    val showError = LiveEvent<Any>()
    val finishScreen = LiveEvent<Any>()
    val deadlineNotSetErrorEvent = LiveEvent<Any>()
    val weightErrorEvent = LiveEvent<Any>()
    val targetErrorEvent = LiveEvent<Any>()
    val weightEqualsErrorEvent = LiveEvent<Any>()
    val showProgressLostDialogEvent = LiveEvent<WorkoutData>()

    /**
     * Always holds the same injected profile instance: server responses are merged into it with
     * updateProfile and then published again.
     */
    private val _userProfile = MutableLiveData<IUserProfile>()
    val userProfile: LiveData<IUserProfile> = _userProfile

    init {
        _userProfile.value = userProfileIn
        // When offline, only the error event fires and the profile keeps its injected values. A
        // null network result counts as a failure.
        if (networkUtils.isConnected()) {
            viewModelScope.launch {
                val result = withContext(Dispatchers.IO) {
                    network.getWorkoutProfile(prefs.uid)
                }
                if (result == null) {
                    showError.value = true
                } else {
                    userProfileIn.updateProfile(result)
                    _userProfile.postValue(userProfileIn)
                }
            }
        } else {
            showNoInternetError.value = true
        }
    }

    /**
     * Sends the data for the user's uid on the IO dispatcher and resumes on the main thread. On
     * success it merges the response into the profile, publishes it again, tells the workout logic
     * the goal changed and only then finishes the screen. A null response raises showError and the
     * screen stays open.
     */
    fun updateWorkoutData(data: WorkoutData) {
        if (networkUtils.isConnected()) {
            viewModelScope.launch {
                val result = withContext(Dispatchers.IO) {
                    network.updateWorkoutData(prefs.uid, data)
                }
                if (result == null) {
                    showError.value = true
                } else {
                    userProfileIn.updateProfile(result)
                    _userProfile.postValue(userProfileIn)
                    workoutLogic.onGoalChanged()
                    finishScreen.value = true
                }
            }
        } else {
            showNoInternetError.value = true
        }
    }

    /**
     * Checks the current weight before the target weight, using the metric or British rule that
     * matches the profile, and raises the event for the first failing value only. Equal weights
     * are caught both as text and as floats, so "70" and "70.0" count as equal.
     */
    private fun validateWeightData(targetWeight: String, currentWeight: String): Boolean {
        if (userProfileIn.isMetricSystem) {
            if (!Constants.isMetricWeightValid(currentWeight)) {
                weightErrorEvent.value = true
                return false
            }
            if (!Constants.isMetricWeightValid(targetWeight)) {
                targetErrorEvent.value = true
                return false
            }
        } else {
            if (!Constants.isBritishWeightValid(currentWeight)) {
                weightErrorEvent.value = true
                return false
            }
            if (!Constants.isBritishWeightValid(targetWeight)) {
                targetErrorEvent.value = true
                return false
            }
        }

        if (targetWeight == currentWeight || targetWeight.toFloat() == currentWeight.toFloat()) {
            weightEqualsErrorEvent.value = true
            return false
        }
        return true
    }

    fun setGoalWeight(targetWeight: String, currentWeight: String, deadline: Long) {
        if (!validateWeightData(targetWeight, currentWeight)) {
            return
        }
        if (networkUtils.isConnected()) {
            // deadline is in epoch milliseconds and becomes the server's date string for the goal.
            // The current weight is the first constructor argument and the second stays null.
            val date = Date(deadline)
            val workoutData = WorkoutData(
                currentWeight,
                null,
                GoalNetw(GoalType.WEIGHT.serverValue, targetWeight, TimeUtils.SERVER_DATE_FORMAT.format(date))
            )
            // A null goalType means no goal exists yet, so no progress can be lost and the data is
            // sent at once.
            if (userProfileIn.goalType == null) {
                updateWorkoutData(workoutData)
            } else {
                showProgressLostDialogEvent.value = workoutData
            }
        } else {
            showNoInternetError.value = true
        }
    }

    fun setGoalPower() {
        if (networkUtils.isConnected()) {
            // Power and stay-fit goals carry only the goal type, with no weights or deadline, and
            // they skip validation.
            val workoutData = WorkoutData(
                null,
                null,
                GoalNetw(GoalType.POWER.serverValue)
            )
            if (userProfileIn.goalType == null) {
                updateWorkoutData(workoutData)
            } else {
                showProgressLostDialogEvent.value = workoutData
            }
        } else {
            showNoInternetError.value = true
        }
    }

    fun setGoalStayFit() {
        if (networkUtils.isConnected()) {
            val workoutData = WorkoutData(
                null,
                null,
                GoalNetw(GoalType.STAY_FIT.serverValue)
            )
            if (userProfileIn.goalType == null) {
                updateWorkoutData(workoutData)
            } else {
                showProgressLostDialogEvent.value = workoutData
            }
        } else {
            showNoInternetError.value = true
        }
    }
}
