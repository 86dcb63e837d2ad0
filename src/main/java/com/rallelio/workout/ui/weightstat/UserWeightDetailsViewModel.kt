/*
 * Loads a user's weight summary plus week, month and year statistics and exposes them as LiveData,
 * with LiveEvents for errors and navigation requests. refresh calls updateData, which checks
 * connectivity and then runs four network calls one after another on the IO dispatcher inside
 * viewModelScope, posting each result as it arrives. The summary's goal is passed into each
 * statistic, so the summary request has to come first. The click handlers only fire events, and
 * the observing view decides what to open.
 */
package com.rallelio.workout.ui.weightstat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.projectmodel.weight.StatInterval
import com.rallelio.workout.projectmodel.weight.WeightStatData
import com.rallelio.workout.projectmodel.weight.WeightSummaryData
import com.rallelio.workout.utils.interfaces.INetworkUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserWeightDetailsViewModel(
    private val network: IWorkoutNetwork,
    private val networkUtils: INetworkUtils,
    private val userProfile: IUserProfile,
    private val prefs: IPrefs
) : ViewModel() {

    /**
     * LiveEvent hands each value to an observer only once, so a configuration change does not
     * replay these signals; the Any payload is just a marker.
     */
    val showNoInternetError = LiveEvent<Any>()
    val showError = LiveEvent<Any>()

    val openEditGoalScreen = LiveEvent<Any>()
    val openAddWeight = LiveEvent<Any>()

    private val _weightSummary = MutableLiveData<WeightSummaryData>()
    val weightSummary: LiveData<WeightSummaryData>
        get() = _weightSummary

    private val _weekWeightStat = MutableLiveData<WeightStatData>()
    val weekWeightStat: LiveData<WeightStatData>
        get() = _weekWeightStat

    private val _monthWeightStat = MutableLiveData<WeightStatData>()
    val monthWeightStat: LiveData<WeightStatData>
        get() = _monthWeightStat

    private val _yearWeightStat = MutableLiveData<WeightStatData>()
    val yearWeightStat: LiveData<WeightStatData>
        get() = _yearWeightStat

    private fun updateData() {
        if (networkUtils.isConnected()) {
            viewModelScope.launch {
                // withContext suspends the coroutine while the call runs on IO, so results are
                // posted in a fixed order: summary, week, month, year.
                val weightSummary = withContext(Dispatchers.IO) {
                    network.getWeightSummary(prefs.uid)
                }
                _weightSummary.postValue(WeightSummaryData(weightSummary, userProfile.isMetricSystem))

                val weekWeightStat = withContext(Dispatchers.IO) {
                    network.getWeightStatistic(prefs.uid, StatInterval.WEEK.countOfDays)
                }
                // If the summary call returned null, weightSummary?.goal is null and that null
                // goal is passed on to each statistic.
                _weekWeightStat.postValue(WeightStatData(weekWeightStat, StatInterval.WEEK, weightSummary?.goal, userProfile.isMetricSystem))

                val monthWeightStat = withContext(Dispatchers.IO) {
                    network.getWeightStatistic(prefs.uid, StatInterval.MONTH.countOfDays)
                }
                _monthWeightStat.postValue(WeightStatData(monthWeightStat, StatInterval.MONTH, weightSummary?.goal, userProfile.isMetricSystem))

                val yearWeightStat = withContext(Dispatchers.IO) {
                    network.getWeightStatistic(prefs.uid, StatInterval.YEAR.countOfDays)
                }
                _yearWeightStat.postValue(WeightStatData(yearWeightStat, StatInterval.YEAR, weightSummary?.goal, userProfile.isMetricSystem))
            }
        } else {
            // Without a connection no request is made, and the LiveData keep their previous
            // values.
            showNoInternetError.value = true
        }
    }

    fun addWeightClick() {
        openAddWeight.value = true
    }

    fun goalClick() {
        openEditGoalScreen.value = true
    }

    fun refresh() {
        updateData()
    }
}
