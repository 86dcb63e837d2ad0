/*
 * Holds settings state for the fragment: the current profile as LiveData, plus one-shot events for
 * loading, no connection and errors. A measurement-system choice is first checked for
 * connectivity. It is then sent as an update and followed by a profile fetch on the IO dispatcher,
 * and both calls use the stored uid. The shared IUserProfile instance is changed in place and
 * re-posted so the fragment redraws.
 */
package com.rallelio.workout.ui.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.response.WorkoutData
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.utils.interfaces.INetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel(
    private val network: IWorkoutNetwork,
    private val networkUtils: INetworkUtils,
    private val prefs: IPrefs,
    private val userProfile: IUserProfile
) : ViewModel() {

    /**
     * Seeded with the injected profile so the first observer gets the current measurement system
     * immediately.
     */
    private val _userProfile = MutableLiveData<IUserProfile>().apply { value = userProfile }
    val userProfileData: LiveData<IUserProfile> = _userProfile
    /**
     * LiveEvent delivers each value once, so a spinner state or toast is not replayed to an
     * observer attached later.
     */
    val showLoading = LiveEvent<Boolean>()
    val showNoInternet = LiveEvent<Any>()
    val showError = LiveEvent<Any>()

    fun setMetricMeasurementSystem() {
        // Metric is sent as 1 and British as 2; with no connection a toast is raised, nothing is
        // sent and the toggle is redrawn from the stored profile.
        if (networkUtils.isConnected()) updateMeasurementSystem(1) else {
            showNoInternet.value = true
            _userProfile.postValue(userProfile)
        }
    }

    fun setBritishMeasurementSystem() {
        if (networkUtils.isConnected()) updateMeasurementSystem(2) else {
            showNoInternet.value = true
            _userProfile.postValue(userProfile)
        }
    }

    private fun updateMeasurementSystem(newValue: Int) {
        showLoading.value = true
        viewModelScope.launch {
            // The update runs first, then the profile is fetched, so the
            // fetch reflects the update.
            val newUserProfileData = withContext(Dispatchers.IO) {
                network.updateWorkoutData(
                    token = prefs.uid,
                    data = WorkoutData(measurementSystem = newValue)
                )
            }
            val newUserProfile = withContext(Dispatchers.IO) {
                network.getUserProfile(token = prefs.uid, validateSubs = true)
            }
            when {
                newUserProfile == null -> {
                    showError.value = true
                }
                else -> {
                    userProfile.updateProfile(newUserProfile)
                    if (newUserProfileData == null) {
                        showError.value = true
                    } else {
                        userProfile.updateProfile(newUserProfileData)
                    }
                }
            }
            showLoading.value = false
            _userProfile.postValue(userProfile)
        }
    }
}
