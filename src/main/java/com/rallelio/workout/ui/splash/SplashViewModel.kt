/*
 * Picks the screen to open after launch, with all the work done in the init block. It first makes
 * sure a device id is stored, using the Android ID or, failing that, a random UUID. Without a
 * connection it only raises the no-internet event. Otherwise a coroutine reads the stored uid,
 * fetches the profile, merges it and any workout or onboarding data into the shared userProfile,
 * and then fires one navigation event.
 */
package com.rallelio.workout.ui.splash

import android.content.Context
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.logic.IWorkoutLogic
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.utils.interfaces.INetworkUtils
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashViewModel(
    private val network: IWorkoutNetwork,
    private val networkUtils: INetworkUtils,
    private val userProfile: IUserProfile,
    private val workoutLogic: IWorkoutLogic,
    private val prefs: IPrefs,
    private val context: Context
) : ViewModel() {
    val startWelcomeScreenEvent = LiveEvent<Boolean>()
    val startMainScreenEvent = LiveEvent<Boolean>()
    val startOnboardingScreenEvent = LiveEvent<Boolean>()
    val startSubsScreenEvent = LiveEvent<Boolean>()
    val showErrorEvent = LiveEvent<Boolean>()
    val showNoInternetErrorEvent = LiveEvent<Boolean>()

    init {
        // Runs only while no id is stored, so the id stays the same across launches once it is
        // set.
        if(prefs.did.isNullOrEmpty()){
            val did = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

            prefs.did = if(did.isNullOrEmpty()) UUID.randomUUID().toString() else did
        }

        if(networkUtils.isConnected()) {
            viewModelScope.launch {
                // With no stored uid there is no profile to load, so the user goes to the welcome
                // screen after the same two-second pause.
                if(prefs.uid.isNullOrEmpty()) {
                    delay(2000)
                    startWelcomeScreenEvent.value = true
                    return@launch
                }

                // Keep the splash visible for at least two seconds while the profile loads
                val delay = async { delay(2000) }
                // Both tasks start before either is awaited, so the wait is the longer of the two,
                // not their sum: a request that takes 3 s gives a 3 s splash.
                val profile = async { withContext(Dispatchers.IO) { network.getUserProfile(prefs.uid, false) } }
                delay.await()
                val response = profile.await()

                if (response != null) {
                    userProfile.updateProfile(response)
                    if (response.isOnboardingFinished) {
                        // Workout data is merged before each screen event, so the next screen sees
                        // the full profile.
                        if (!response.hasValidSubscription) {
                            updateWorkoutData()
                            startSubsScreenEvent.value = true
                            return@launch
                        }

                        updateWorkoutData()
                        workoutLogic.updateStatus()
                        startMainScreenEvent.value = true
                        return@launch
                    } else {
                        val onboarding = withContext(Dispatchers.IO) { network.getOnboarding(prefs.uid) }
                        onboarding?.let { userProfile.updateProfile(it) }
                        startOnboardingScreenEvent.value = true
                        return@launch
                    }
                } else {
                    // A null profile makes the stored uid invalid, and clearing it sends the next
                    // launch down the no-uid welcome path.
                    prefs.uid = ""
                    startWelcomeScreenEvent.value = true
                    return@launch
                }
            }
        } else {
            // Posted, so that it reaches the activity, which observes only after this runs.
            showNoInternetErrorEvent.postValue(true)
        }
    }

    /**
     * Suspends until the IO-dispatcher request returns; a null result leaves userProfile
     * unchanged.
     */
    suspend fun updateWorkoutData(){
        val data = withContext(Dispatchers.IO) { network.getWorkoutProfile(prefs.uid) }
        data?.let { userProfile.updateProfile(it) }
    }
}
