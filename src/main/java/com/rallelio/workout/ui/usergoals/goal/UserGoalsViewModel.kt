/*
 * Loads the workout profile for the stored uid once, when the view model is created, and exposes
 * it through userProfile; otherwise it raises a one-shot no-internet or error event. All three
 * goal clicks fire the same event asking the screen to open the editor, and refresh emits the same
 * profile object again.
 */
package com.rallelio.workout.ui.usergoals.goal

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.utils.interfaces.INetworkUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserGoalsViewModel(
    private val network: IWorkoutNetwork,
    private val networkUtils: INetworkUtils,
    private val prefs: IPrefs,
    private val userProfileIn: IUserProfile
) : ViewModel() {

    val showNoInternetError = LiveEvent<Any>()
    val showError = LiveEvent<Any>()

    val openEditScreen = LiveEvent<Any>()

    private val _userProfile = MutableLiveData(userProfileIn)
    val userProfile: LiveData<IUserProfile> = _userProfile

    init {
        // With no connection no request is made, and userProfile keeps the profile passed in.
        if (networkUtils.isConnected()) {
            viewModelScope.launch {
                // Only the request runs on the IO dispatcher; the rest of the coroutine resumes on
                // the view model scope's main dispatcher.
                val workoutData = withContext(Dispatchers.IO) {
                    network.getWorkoutProfile(prefs.uid)
                }

                if (workoutData == null) {
                    showError.value = true
                    return@launch
                }

                // The data is applied to the injected profile rather than to a new object, and
                // that same instance is what gets emitted.
                userProfileIn.updateProfile(workoutData)
                _userProfile.postValue(userProfileIn)
            }
        } else {
            showNoInternetError.value = true
        }
    }

    fun goalWeightClick() {
        openEditScreen.value = true
    }

    fun goalPowerClick() {
        openEditScreen.value = true
    }

    fun goalStayFitClick() {
        openEditScreen.value = true
    }

    fun refresh() {
        // Setting the same instance still notifies observers, because LiveData does not compare
        // values, so the screen redraws from the profile's current contents.
        _userProfile.value = userProfileIn
    }
}
