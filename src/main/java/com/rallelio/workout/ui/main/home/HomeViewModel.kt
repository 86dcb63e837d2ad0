/*
 * Backs the home screen by turning workout status updates from the workout logic into LiveData for
 * the top layout, the workout type and a rest countdown. The observer is registered forever in
 * init and removed in onCleared. A SCHEDULED status (re)starts a minute-step timer that asks the
 * logic for a fresh status once it reaches zero, and an IN_PROGRESS status opens the workout
 * screen. Navigation goes out through one-shot LiveEvents, and the weight summary is refetched
 * each time resumeScreen is called.
 */
package com.rallelio.workout.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.analytics.AnalyticsEvent
import com.rallelio.workout.analytics.IAnalytics
import com.rallelio.workout.logic.IWorkoutLogic
import com.rallelio.workout.logic.IWorkoutStatus
import com.rallelio.workout.logic.WorkoutStatusType
import com.rallelio.workout.logic.WorkoutType
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.projectmodel.TimerValue
import com.rallelio.workout.projectmodel.weight.WeightSummaryData
import com.rallelio.workout.utils.L
import com.rallelio.workout.utils.interfaces.INetworkUtils

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel(private val networkUtils: INetworkUtils, internal val network: IWorkoutNetwork, private val workoutLogic: IWorkoutLogic, internal val userProfile: IUserProfile, internal val prefs: IPrefs, private val analytics: IAnalytics) : ViewModel() {
    private val _topLayoutUI = MutableLiveData<WorkoutStatusType>().apply { value = WorkoutStatusType.NOT_INITIALIZED }
    val topLayoutUI: LiveData<WorkoutStatusType> = _topLayoutUI

    internal val _weightSummary = MutableLiveData<WeightSummaryData>()
    val weightSummary: LiveData<WeightSummaryData> = _weightSummary

    private val _workoutType = MutableLiveData<WorkoutType>()
    val workoutType: LiveData<WorkoutType> = _workoutType

    private val _restTimeValue = MutableLiveData<TimerValue>()
    val restTimeValue: LiveData<TimerValue> = _restTimeValue

    val startWorkoutScreen = LiveEvent<Any>()
    val startGoalsScreen = LiveEvent<Any>()
    val startEditGoalsScreen = LiveEvent<Any>()
    val startAddWeightScreen = LiveEvent<Any>()
    val startWeightDetailsScreen = LiveEvent<Any>()


    private val oneMinuteInSeconds = 60L
    /**
     * Default rest length of 60 * 60 * 24 = 86400 seconds, used until a SCHEDULED status supplies
     * a total.
     */
    private var totalTimerRestInSeconds = oneMinuteInSeconds * 60L * 24
    private var currentTimerInSeconds = totalTimerRestInSeconds


    private fun updateWeight() {
        // When offline nothing is fetched, so weightSummary keeps whatever value it already had.
        if (networkUtils.isConnected()) {
            viewModelScope.launch {
                // The network call runs on the IO dispatcher, and the result is posted back from
                // the viewModelScope coroutine.
                val weightSummaryResponse = withContext(Dispatchers.IO) {
                    network.getWeightSummary(prefs.uid)
                }
                _weightSummary.postValue(WeightSummaryData(weightSummary = weightSummaryResponse, isMetricSystem = userProfile.isMetricSystem))
            }
        }
    }


    fun startWorkout() {
        // The workout observer also calls this on IN_PROGRESS, so the visibility check stops the
        // workout screen from being opened again while it is already shown.
        if (!workoutLogic.isScreenVisible) {
            startWorkoutScreen.value = true
        }
    }

    fun trackStartWorkout() {
        analytics.trackEvent(AnalyticsEvent.START_WORKOUT)
    }

    fun setupGoal() {
        // A profile with no goal type goes straight to the goal editor instead of the goals
        // overview.
        if (userProfile.goalType == null) {
            startEditGoalsScreen.value = true
        } else {
            startGoalsScreen.value = true
        }
    }

    fun addWeight() {
        startAddWeightScreen.value = true
    }

    fun weightDetails() {
        startWeightDetailsScreen.value = true
    }

    /**
     * Any status type not matched below leaves the top layout unchanged but still updates the
     * workout type.
     */
    private val workoutStatusObserver = object : Observer<IWorkoutStatus> {
        override fun onChanged(value: IWorkoutStatus) {
            when(value.statusType){
                WorkoutStatusType.NOT_INITIALIZED -> _topLayoutUI.postValue(value.statusType)
                WorkoutStatusType.LOCKED -> _topLayoutUI.postValue(value.statusType)
                WorkoutStatusType.SCHEDULED -> {
                    _topLayoutUI.postValue(value.statusType)
                    // Each SCHEDULED update restarts the countdown from the status's own time
                    // values.
                    startTimer(value.timeLeft, value.totalWaitTime)
                }
                WorkoutStatusType.READY -> _topLayoutUI.postValue(value.statusType)
                WorkoutStatusType.IN_PROGRESS -> {
                    _topLayoutUI.postValue(value.statusType)
                    startWorkout()
                }
                else -> Unit
            }
            _workoutType.postValue(value.workoutType)
        }
    }

    private var restTimer: Timer? = null

    init {
        // observeForever is not tied to a lifecycle, so onCleared must remove it. The observer
        // field is declared above this block, so it is already set when registered, and
        // registering before updateStatus lets the observer receive the refreshed status.
        workoutLogic.status.observeForever(workoutStatusObserver)
        workoutLogic.updateStatus()
    }

    private fun startTimer(initTimeLeftValueSeconds: Long?, initTotalValueSeconds:Long?) {
        // Null arguments keep the previous total and remaining values rather than resetting them.
        initTotalValueSeconds?.apply { totalTimerRestInSeconds = this }
        initTimeLeftValueSeconds?.apply { currentTimerInSeconds = this }
        // Any earlier timer is cancelled first, so two tasks never decrement the shared counter at
        // once.
        if (restTimer != null) {
            restTimer?.apply {
                try {
                    cancel()
                } catch (throwable: Throwable) {
                    L.e(TAG,"startTimer restTimer?.cancel() error",throwable)
                }
            }
        }
        // Posted right away so the UI shows the starting value before the first tick, which comes
        // a minute later.
        _restTimeValue.postValue(TimerValue(totalTimerRestInSeconds, currentTimerInSeconds))
        restTimer = Timer("restTimer", false)
        // Runs on the Timer's own thread, which is why postValue is used. Example: starting at 150
        // seconds, the ticks leave 90, then 30, then -30, which posts 0 and requests a status
        // update.
        restTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                currentTimerInSeconds -= oneMinuteInSeconds
                if (currentTimerInSeconds <= 0L) {
                    // Only this task stops: restTimer may already hold a newer timer.
                    cancel()
                    _restTimeValue.postValue(TimerValue(totalTimerRestInSeconds, 0L))
                    workoutLogic.updateStatus()
                } else {
                    _restTimeValue.postValue(TimerValue(totalTimerRestInSeconds, currentTimerInSeconds))
                }
            }
        }, oneMinuteInSeconds * 1000L, oneMinuteInSeconds * 1000L)
    }


    private fun stopTimer() {
        try {
            restTimer?.cancel()
        } catch (throwable: Throwable) {
            L.e(TAG," restTimer?.cancel() error",throwable)
        }
        // Clearing the reference means a later startTimer has no old timer to cancel.
        restTimer = null
    }

    override fun onCleared() {
        super.onCleared()
        workoutLogic.status.removeObserver(workoutStatusObserver)
        stopTimer()
    }

    companion object{
        private const val TAG = "HomeViewModel"
    }

    /**
     * The weight summary is refreshed only from here, not when the ViewModel is created.
     */
    fun resumeScreen() {
        updateWeight()
    }
}
