/*
 * Loads the current user's achievements for a screen: update checks connectivity, then fetches
 * with the stored uid on the IO dispatcher and either publishes the list or raises an error. The
 * list is held as LiveData, so observers get the latest value again, while the loading,
 * no-internet and error signals are LiveEvents delivered once.
 */
package com.rallelio.workout.ui.achievements

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.response.Achievement
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.utils.interfaces.INetworkUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AchievementsViewModel(
    private val network: IWorkoutNetwork,
    private val networkUtils: INetworkUtils,
    private val prefs: IPrefs
) : ViewModel() {

    private val _achievements: MutableLiveData<List<Achievement>> = MutableLiveData()
    val achievements: LiveData<List<Achievement>> = _achievements

    val showLoading: LiveEvent<Boolean> = LiveEvent()
    val showNoInternet: LiveEvent<Any> = LiveEvent()
    val showError: LiveEvent<Any> = LiveEvent()

    fun update() {
        if (networkUtils.isConnected()) {
            showLoading.value = true
            viewModelScope.launch {
                // Only the fetch runs on the IO dispatcher; the rest of the coroutine resumes on
                // viewModelScope's main dispatcher, so the events can be set directly.
                val achievements: List<Achievement>? = withContext(Dispatchers.IO) { network.getAchievements(prefs.uid) }

                // An empty or missing result is reported as an error
                if (achievements.isNullOrEmpty()) {
                    showError.value = true
                } else {
                    _achievements.postValue(achievements)
                }
                // Reached on both branches, so loading ends whether the list was published or an
                // error was shown.
                showLoading.value = false
            }
        } else {
            // Without a connection no request is made and showLoading is never raised.
            showNoInternet.value = true
        }
    }
}
