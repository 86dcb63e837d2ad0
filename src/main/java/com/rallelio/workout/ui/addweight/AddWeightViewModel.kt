/*
 * Checks a weight the user typed, sends it to the workout network service and applies the reply to
 * the shared user profile. The screen observes the profile LiveData and the one-shot LiveEvents.
 * setWeight emits progress, error and navigation events in order while the request runs on the IO
 * dispatcher inside viewModelScope.
 */
package com.rallelio.workout.ui.addweight

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.Constants
import com.rallelio.workout.logic.IWorkoutLogic
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.response.WorkoutData
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.projectmodel.enums.GoalType
import com.rallelio.workout.utils.interfaces.INetworkUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddWeightViewModel(
    private val network: IWorkoutNetwork,
    private val networkUtils: INetworkUtils,
    private val userProfile: IUserProfile,
    private val prefs: IPrefs,
    private val workoutLogic: IWorkoutLogic
) : ViewModel() {
    // region Data
    private val _userProfile = MutableLiveData<IUserProfile>()
    val userProfileData: LiveData<IUserProfile>
        get() = _userProfile
    // endregion

    // region LiveEvent

    val noInternet = LiveEvent<Any>()
    val errorUpdateData = LiveEvent<Any>()
    val finishScreen = LiveEvent<Any>()
    val showProgress = LiveEvent<Boolean>()
    val weightErrorEvent = LiveEvent<Boolean>()
    val showReachGoal = LiveEvent<Boolean>()
    val showNewGoal = LiveEvent<Boolean>()

    // endregion
    init {
        // postValue delivers the profile to observers asynchronously and may be called from any
        // thread.
        _userProfile.postValue(userProfile)
    }

    fun setWeight(value: String) {
        if (networkUtils.isConnected()) {
            // The unit system decides which validator applies; invalid input fires
            // weightErrorEvent and no request is sent.
            if (userProfile.isMetricSystem) {
                if (!Constants.isMetricWeightValid(value)) {
                    weightErrorEvent.value = true
                    return
                }
            } else {
                if (!Constants.isBritishWeightValid(value)) {
                    weightErrorEvent.value = true
                    return
                }
            }
            viewModelScope.launch {
                showProgress.value = true
                // The update runs off the main thread, and viewModelScope cancels it if the
                // ViewModel is cleared.
                val workoutData = withContext(Dispatchers.IO) {
                    network.updateWorkoutData(prefs.uid, WorkoutData(value))
                }
                showProgress.value = false
                // A null reply means the update failed, and the profile is left unchanged.
                if (workoutData == null) {
                    errorUpdateData.value = true
                } else {
                    // The goal type must be read before updateProfile, which may change it.
                    val goalTypeBeforeUpdate = userProfile.goalType
                    userProfile.updateProfile(workoutData)
                    workoutLogic.updateStatus()
                    // For example, if the goal was WEIGHT and the reply has no currentGoal, the
                    // goal-reached screen is shown; in every other case the screen finishes.
                    if (goalTypeBeforeUpdate == GoalType.WEIGHT && workoutData.currentGoal == null) {
                        showReachGoal.value = true
                    } else {
                        finishScreen.value = true
                    }
                }

            }
        } else {
            noInternet.value = true
        }
    }

    /**
     * Only emits the event, so the screen can open the new-goal flow.
     */
    fun setNewGoalClick() {
        showNewGoal.value = true
    }

}
