/*
 * Handles the main screen's account actions: logging out, choosing which goals screen to open, and
 * uploading a new profile image. Navigation and error signals go to the view as one-shot LiveEvent
 * values, and the avatar URL is held in LiveData seeded from the user profile. A
 * subscription-expired event from the application helper is observed for the view model's whole
 * life and becomes two events: open billing, then finish the screen.
 */
package com.rallelio.workout.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.logic.IWorkoutLogic
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.utils.interfaces.IApplicationHelper
import com.rallelio.workout.utils.interfaces.INetworkUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
        private val workoutLogic: IWorkoutLogic,
        private val network: IWorkoutNetwork,
        private val networkUtils: INetworkUtils,
        private val prefs: IPrefs,
        private val userProfile: IUserProfile,
        private val applicationHelper: IApplicationHelper
) : ViewModel() {

    val signOutGoogleEvent = LiveEvent<Any>()

    val signOutFbEvent = LiveEvent<Any>()

    val goToAuthScreenEvent = LiveEvent<Any>()

    val goToGoalsScreenEvent = LiveEvent<Any>()

    val goToEditGoalScreenEvent = LiveEvent<Any>()

    val openBillingScreenEvent = LiveEvent<Any>()

    val noInternetEvent = LiveEvent<Any>()

    val showErrorEvent = LiveEvent<Any>()

    val finishScreen = LiveEvent<Any>()

    private val _userProfileImage = MutableLiveData<String>().apply {
        value = userProfile.avatarUrl
    }

    val userProfileImage: LiveData<String> = _userProfileImage

    /**
     * Sets the billing event before the finish event, so an observer sees billing requested before
     * the screen is told to close.
     */
    private val billingObserver = Observer<Any> {
        openBillingScreenEvent.value = true
        finishScreen.value = true
    }

    init {
        // observeForever has no lifecycle owner, so this observer stays attached until onCleared
        // removes it.
        applicationHelper.subsExpiredShowBillingEvent.observeForever(billingObserver)

    }

    override fun onCleared() {
        super.onCleared()
        applicationHelper.subsExpiredShowBillingEvent.removeObserver(billingObserver)
    }

    fun logout() {
        // Each provider flag is checked on its own, so Google and Facebook sign-out events can
        // both fire; both flags are read before clearUserData runs.
        val signedInByGoogle = prefs.signedInByGoogle
        if (signedInByGoogle) {
            signOutGoogleEvent.value = true
        }

        val signedInByFb = prefs.signedInByFb
        if (signedInByFb) {
            signOutFbEvent.value = true
        }

        workoutLogic.clear()
        userProfile.clear()

        prefs.clearUserData()

        // The auth-screen event is set on Main after a 200 ms delay, later than the sign-out
        // events set above.
        viewModelScope.launch(Dispatchers.Main) {
            delay(200)
            goToAuthScreenEvent.value = true
        }
    }

    fun goalsItemClick() {
        // With no goal type set, the user is sent to edit a goal instead of the goals list.
        if (userProfile.goalType == null) {
            goToEditGoalScreenEvent.value = true
        } else {
            goToGoalsScreenEvent.value = true
        }
    }

    fun updateImage(file: File) {
        if (networkUtils.isConnected()) {
            viewModelScope.launch(Dispatchers.Main) {
                // The upload runs on IO, and the result is handled back on Main, where LiveData
                // values are set.
                val newProfile = withContext(Dispatchers.IO) {
                    network.updateProfileImage(prefs.uid, file)
                }
                if (newProfile != null) {
                    userProfile.updateProfile(newProfile)
                    _userProfileImage.value = userProfile.avatarUrl
                } else {
                    // On a null result the stored avatar URL is assigned again, so observers get
                    // the current image back along with the error.
                    showErrorEvent.value = true
                    _userProfileImage.value = userProfile.avatarUrl
                }
            }
        } else {
            // When offline, no upload is attempted.
            noInternetEvent.value = true
        }
    }
}
