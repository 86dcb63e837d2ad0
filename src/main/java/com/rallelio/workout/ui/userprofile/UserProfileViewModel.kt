/*
 * Backs a user profile editing screen. It seeds LiveData from a shared IUserProfile, refreshes it
 * from the network on creation, and checks and saves edited fields back through the network. State
 * is held in the injected userProfile, which setters and the save flow mutate directly, while
 * one-shot LiveEvents signal errors, loading and screen exit to the UI.
 */
package com.rallelio.workout.ui.userprofile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.Constants
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.request.UpdateUserProfileRequest
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.projectmodel.enums.Gender
import com.rallelio.workout.projectmodel.enums.Illnesses
import com.rallelio.workout.utils.interfaces.INetworkUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every LiveData below is seeded from userProfile at construction, and init then immediately
 * starts a network refresh that may overwrite them.
 */
class UserProfileViewModel(
    private val network: IWorkoutNetwork,
    private val networkUtils: INetworkUtils,
    private val prefs: IPrefs,
    private val userProfile: IUserProfile
) : ViewModel() {

    private val _userName = MutableLiveData<String>().apply { value = userProfile.name }
    val userName: LiveData<String> = _userName

    private val _userHeightMetric = MutableLiveData<String>().apply { value = userProfile.heightMetric }
    val userHeightMetric: LiveData<String> = _userHeightMetric

    private val _userHeightBrit = MutableLiveData<Pair<String, String>?>().apply { value = userProfile.britishHeight }
    val userHeightBrit: LiveData<Pair<String, String>?> = _userHeightBrit

    /**
     * Only the field for the active unit system gets a value; the other weight stream starts as
     * null.
     */
    private val _userWeightMetric = MutableLiveData<String?>().apply { value = userProfile.run {
        if (isMetricSystem) weightMetric else null
    } }
    val userWeightMetric: LiveData<String?> = _userWeightMetric

    private val _userWeightBrit = MutableLiveData<String?>().apply { value = userProfile.run {
        if (!isMetricSystem) weightBrit else null
    } }
    val userWeightBrit: LiveData<String?> = _userWeightBrit

    private val _age = MutableLiveData<Int>().apply { value = userProfile.age }
    val age: LiveData<Int> = _age

    private val _gender = MutableLiveData<Gender>().apply { value = userProfile.gender }
    val gender: LiveData<Gender> = _gender

    private val _illnesses = MutableLiveData<List<Illnesses>>().apply { value = userProfile.illnesses }
    val illnesses: LiveData<List<Illnesses>> = _illnesses

    private val _isMetricSystem = MutableLiveData<Boolean>().apply { value = userProfile.isMetricSystem }
    val isMetricSystem: LiveData<Boolean> = _isMetricSystem

    val noInternetEvent = LiveEvent<Any>()
    val showErrorEvent = LiveEvent<Any>()
    val minAgeErrorEvent = LiveEvent<Any>()
    val heightMetricErrorEvent = LiveEvent<Any>()
    val heightBritishErrorEvent = LiveEvent<Any>()
    val weightErrorEvent = LiveEvent<Any>()
    val requestDataFromUIEvent = LiveEvent<Any>()
    val finishScreenEvent = LiveEvent<Any>()
    val showLoadingEvent = LiveEvent<Boolean>()

    /**
     * Runs onUpdateData on construction, so merely creating the ViewModel reports no internet when
     * offline or starts a profile fetch.
     */
    init {
        onUpdateData()
    }

    /**
     * Writes straight to userProfile without touching _illnesses or the network; the change
     * reaches the server only with the next saveTextFields call.
     */
    fun saveIllnesses(illnesses: List<Illnesses>) {
        userProfile.illnesses = illnesses
    }

    fun saveGender(gender: Gender) {
        userProfile.gender = gender
    }

    private fun validateAge(age: Int): Boolean = Constants.isAgeValid(age)

    /**
     * Metric height is checked as one string. Otherwise the string must split on a comma into
     * exactly two parts, e.g. "5,11" gives two parts, while "5" or "5,11,2" fail without reaching
     * the British check.
     */
    private fun validateHeight(height: String): Boolean = when {
        userProfile.isMetricSystem -> height.run {
            Constants.isMetricHeightValid(height)
        }
        else -> height.split(",").let {
            if (it.size == 2) Constants.isBritishHeightValid(it[0], it[1]) else false
        }
    }

    private fun validateWeight(weight: String): Boolean = when {
        userProfile.isMetricSystem -> Constants.isMetricWeightValid(weight)
        else -> Constants.isBritishWeightValid(weight)
    }

    /**
     * Each check runs even after an earlier one fails, so every invalid field raises its own error
     * event in one pass rather than only the first.
     */
    private fun validateFields(age: Int, height: String, weight: String): Boolean {
        var allValid = true

        if (!validateAge(age)) {
            minAgeErrorEvent.value = true
            allValid = false
        }

        if (!validateHeight(height)) {
            when {
                userProfile.isMetricSystem -> heightMetricErrorEvent.value = true
                else -> heightBritishErrorEvent.value = true
            }

            allValid = false
        }

        if (!validateWeight(weight)) {
            weightErrorEvent.value = true
            allValid = false
        }

        return allValid
    }

    fun saveTextFields(name: String, age: Int, height: String, weight: String) {

        // Offline, this returns before validation, so nothing is saved and the screen says so.
        if (!networkUtils.isConnected()) {
            noInternetEvent.value = true
            return
        }

        if (!validateFields(age, height, weight)) return

        // From here on userProfile is mutated before the request, so a failed request leaves local
        // edits in place.
        showLoadingEvent.value = true

        userProfile.name = name
        userProfile.age = age
        userProfile.height = height
        userProfile.weight = weight

        // Only the unit pair matching isMetricSystem is overwritten; the other unit's stored
        // values are left unchanged.
        if (userProfile.isMetricSystem) {
            userProfile.weightMetric = weight
            userProfile.heightMetric = height
        } else {
            userProfile.weightBrit = weight
            userProfile.heightBrit = height
        }

        // The coroutine starts on Main so LiveEvent values can be set directly, while the request
        // itself runs on the IO dispatcher.
        viewModelScope.launch(Dispatchers.Main) {

            val profile = withContext(Dispatchers.IO) {
                network.updateProfile(
                    prefs.uid,
                    UpdateUserProfileRequest(
                        name = name,
                        age = age,
                        gender = userProfile.gender?.serverValue ?: 1,
                        height = height,
                        weight = weight,
                        illnesses = userProfile.illnesses?.map { it.serverValue })
                )
            }

            // A null response is treated as failure; loading is hidden in both branches before the
            // error or finish event fires.
            if (profile == null) {
                showLoadingEvent.value = false
                showErrorEvent.value = true
            } else {
                userProfile.updateProfile(profile)
                showLoadingEvent.value = false
                finishScreenEvent.value = true
            }
        }
    }

    /**
     * A null profile only raises showErrorEvent and leaves the current LiveData values untouched.
     */
    fun onUpdateData() {
        if (networkUtils.isConnected()) {
            viewModelScope.launch(Dispatchers.Main) {
                val profile = withContext(Dispatchers.IO) { network.getUserProfile(prefs.uid, true) }
                if (profile == null) showErrorEvent.value = true
                else {
                    // Updating data structure
                    userProfile.updateProfile(profile)
                    // Updating UI
                    _userName.value = userProfile.name
                    _gender.value = userProfile.gender
                    _age.value = userProfile.age
                    // As at construction, only the active unit system's height and weight streams
                    // are refreshed, so the other pair keeps its old value.
                    if (userProfile.isMetricSystem) {
                        _userHeightMetric.value = userProfile.heightMetric
                        _userWeightMetric.value = userProfile.weightMetric
                    } else {
                        _userHeightBrit.value = userProfile.britishHeight
                        _userWeightBrit.value = userProfile.weightBrit
                    }
                    _illnesses.value = userProfile.illnesses
                }
            }
        } else noInternetEvent.value = true
    }

    /**
     * Only emits requestDataFromUIEvent; nothing here saves or closes the screen directly.
     */
    fun onBackPressed() {
        requestDataFromUIEvent.value = true
    }
}
