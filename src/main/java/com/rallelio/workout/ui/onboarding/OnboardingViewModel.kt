/*
 * Runs a three-step onboarding flow: step 1 takes age, gender, height and weight, step 2 a goal,
 * and step 3 illnesses and weekly workout hours. Each step checks connectivity, and most check
 * their inputs against Constants validators, before writing into the shared IUserProfile. Each
 * step then sends only that step's fields as an Onboarding payload through
 * updateOnboardingOnServer, which fires the step's event once the server answers. The view
 * observes userProfileData, which is reposted after each change, and a set of one-shot LiveEvents
 * for navigation, progress and each kind of input error. The goal step relies on isMetricSystem,
 * which step 1 or the unit toggles set, to choose its weight validators.
 */
package com.rallelio.workout.ui.onboarding

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent
import com.rallelio.workout.Constants
import com.rallelio.workout.analytics.AnalyticsEvent
import com.rallelio.workout.analytics.IAnalytics
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.response.GoalNetw
import com.rallelio.workout.network.response.Onboarding
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import com.rallelio.workout.projectmodel.enums.Gender
import com.rallelio.workout.projectmodel.enums.GoalType
import com.rallelio.workout.projectmodel.enums.Illnesses
import com.rallelio.workout.projectmodel.enums.WorkoutHoursPerWeek
import com.rallelio.workout.utils.TimeUtils
import com.rallelio.workout.utils.interfaces.INetworkUtils

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The injected profile is changed in place and reposted, so observers receive the same instance
 * each time rather than a copy.
 */
class OnboardingViewModel(
    private val network: IWorkoutNetwork,
    private val networkUtils: INetworkUtils,
    private val prefs: IPrefs,
    private val userProfile: IUserProfile,
    private val analytics: IAnalytics
) : ViewModel() {

    private val _userProfile = MutableLiveData<IUserProfile>()
    /**
     * Signals use LiveEvent so each value reaches an observer once instead of being replayed after
     * a configuration change.
     */
    val goToStep2Event = LiveEvent<Any>()
    val goToStep3Event = LiveEvent<Any>()
    val showProgressEvent = LiveEvent<Boolean>()
    val showError = LiveEvent<Any>()
    val finishOnboardingEvent = LiveEvent<Any>()
    val minAgeErrorEvent = LiveEvent<Any>()
    val heightMetricErrorEvent = LiveEvent<Any>()
    val heightBritishErrorEvent = LiveEvent<Any>()
    val weightErrorEvent = LiveEvent<Any>()
    val targetErrorEvent = LiveEvent<Any>()
    val weightEqualsErrorEvent = LiveEvent<Any>()
    val enteredDataErrorEvent = LiveEvent<Any>()
    /**
     * The Boolean? payload is only ever set to true here.
     */
    val deadlineNotSetErrorEvent = LiveEvent<Boolean?>()
    val noInternetErrorEvent = LiveEvent<Boolean?>()

    /**
     * Gender, illnesses and workout hours get defaults only when they are still null, but the
     * deadline is always overwritten.
     */
    init {
        if (userProfile.gender == null) {
            userProfile.gender = Gender.MALE
        }

        // Sets the deadline to the current time plus one day, so the date the goal step shows by
        // default lies in the future.
        Calendar.getInstance().let {
            it.add(Calendar.DAY_OF_YEAR, 1)
            userProfile.deadline = it.timeInMillis
        }

        if (userProfile.illnesses == null) {
            userProfile.illnesses = listOf(Illnesses.NONE)
        }

        if (userProfile.workoutHours == null) {
            userProfile.workoutHours = WorkoutHoursPerWeek.ZERO
        }

        _userProfile.postValue(userProfile)
    }

    val userProfileData: LiveData<IUserProfile> get() = _userProfile

    /**
     * Swaps the units by stashing the current height and weight, which hold British values, into
     * the British fields, then restoring the saved metric values. A height of "5,10" goes to
     * heightBrit, and height becomes whatever heightMetric held, possibly nothing.
     */
    fun setMetricMeasurementSystem() {
        userProfile.apply {
            userProfile.isMetricSystem = true
            // Step 1 sends this number to the server: 1 means metric and 2 means British.
            userProfile.measurementSystem = 1
            userProfile.heightBrit = height
            userProfile.weightBrit = weight

            height = heightMetric
            weight = weightMetric
        }

        _userProfile.postValue(userProfile)
    }

    /**
     * Mirror of the metric switch. It saves the shown values as metric and restores the British
     * ones.
     */
    fun setBritishMeasurementSystem() {
        userProfile.apply {
            userProfile.isMetricSystem = false
            userProfile.measurementSystem = 2
            userProfile.heightMetric = height
            userProfile.weightMetric = weight

            height = heightBrit
            weight = weightBrit
        }

        _userProfile.postValue(userProfile)
    }

    /**
     * Values go both into the current fields and into the copy for the active system, so a later
     * unit toggle can restore them.
     */
    private fun saveStep1DataAndGoNext(age: Int, height: String, weight: String) {
        userProfile.apply {
            this.age = age
            this.height = height
            this.weight = weight

            if (isMetricSystem) {
                weightMetric = weight
                heightMetric = height
            } else {
                weightBrit = weight
                heightBrit = height
            }
        }

        val measurementSystem = userProfile.measurementSystem
        val gender = userProfile.gender?.serverValue

        val onboarding = Onboarding(
            age = age,
            measurementSystem = measurementSystem,
            gender = gender,
            height = height,
            weight = weight,
            timezone = Calendar.getInstance().timeZone.id
        )

        // Step 2 opens only after the server returns a non-null response.
        updateOnboardingOnServer(onboarding, goToStep2Event)
    }

    fun setIllnesses(illnesses: List<Illnesses>) {
        userProfile.illnesses = illnesses
        _userProfile.postValue(userProfile)
    }

    fun onNextStep3() {
        if (networkUtils.isConnected()) {
            finishOnboarding()
        } else {
            noInternetErrorEvent.value = true
        }
    }

    /**
     * Connectivity is checked first, so input typed while offline is not validated. Age, height
     * and weight are then checked in that order, and the first failure emits its own event and
     * stops.
     */
    fun onNextStep1Metric(age: String, height: String, weight: String) {
        if (networkUtils.isConnected()) {
            try {
                val intAge = age.toInt()

                // check age
                if (!Constants.isAgeValid(intAge)) {
                    minAgeErrorEvent.value = true
                    return
                }

                // check height
                if (!Constants.isMetricHeightValid(height)) {
                    heightMetricErrorEvent.value = true
                    return
                }

                // check weight
                if (!Constants.isMetricWeightValid(weight)) {
                    weightErrorEvent.value = true
                    return
                }

                saveStep1DataAndGoNext(intAge, height, weight)
            } catch (throwable: Throwable) {
                // Catches a non-numeric age, such as "abc", which makes toInt throw, and anything
                // the validators throw.
                enteredDataErrorEvent.value = true
            }
        } else {
            noInternetErrorEvent.value = true
        }
    }

    fun onNextStep1British(age: String, heightFeet: String, heightInches: String, weight: String) {
        if (networkUtils.isConnected()) {
            try {
                val intAge = age.toInt()

                // check age
                if (!Constants.isAgeValid(intAge)) {
                    minAgeErrorEvent.value = true
                    return
                }

                // check height
                if (!Constants.isBritishHeightValid(heightFeet, heightInches)) {
                    heightBritishErrorEvent.value = true
                    return
                }

                // check weight
                if (!Constants.isBritishWeightValid(weight)) {
                    weightErrorEvent.value = true
                    return
                }

                // Feet and inches are stored as one comma-joined string, so "5" and "10" become
                // "5,10".
                saveStep1DataAndGoNext(intAge, heightFeet + "," + heightInches, weight)
            } catch (throwable: Throwable) {
                enteredDataErrorEvent.value = true
            }
        } else {
            noInternetErrorEvent.value = true
        }
    }

    /**
     * Checks the current weight before the target, each against the active unit system, and then
     * rejects equal values.
     */
    private fun validateWeightData(targetWeight: String, currentWeight: String): Boolean {
        if (userProfile.isMetricSystem) {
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

        // Values count as equal when the strings match or their floats match, so "70" and "70.0"
        // are treated as the same weight.
        if (targetWeight == currentWeight || targetWeight.toFloat() == currentWeight.toFloat()) {
            weightEqualsErrorEvent.value = true
            return false
        }

        return true
    }

    /**
     * Validation runs before the connectivity check, and the connectivity check before the
     * deadline check. A deadline of zero or less means no date was chosen.
     */
    fun setGoalWeight(targetWeight: String, currentWeight: String, deadlineTime: Long) {
        if (validateWeightData(targetWeight, currentWeight)) {
            if (networkUtils.isConnected()) {
                if (deadlineTime <= 0) {
                    deadlineNotSetErrorEvent.value = true
                    return
                }

                userProfile.goalType = GoalType.WEIGHT
                userProfile.deadline = deadlineTime
                userProfile.targetWeight = targetWeight
                userProfile.weight = currentWeight

                _userProfile.postValue(userProfile)

                goToStep3()
            } else {
                noInternetErrorEvent.value = true
            }
        }
    }

    /**
     * Target weight and deadline are cleared, since goToStep3 sends only the goal type for this
     * goal.
     */
    fun setGoalStayFit() {
        if (networkUtils.isConnected()) {
            userProfile.goalType = GoalType.STAY_FIT
            userProfile.targetWeight = null
            userProfile.deadline = null

            _userProfile.postValue(userProfile)

            goToStep3()
        } else {
            noInternetErrorEvent.value = true
        }
    }

    fun setGoalPower() {
        if (networkUtils.isConnected()) {
            userProfile.goalType = GoalType.POWER
            userProfile.targetWeight = null
            userProfile.deadline = null

            _userProfile.postValue(userProfile)

            goToStep3()
        } else {
            noInternetErrorEvent.value = true
        }
    }

    /**
     * The progress indicator is shown for the whole request. Only the save runs on the IO
     * dispatcher, so the LiveEvent values are set back on the coroutine's original dispatcher.
     */
    private fun updateOnboardingOnServer(onboarding: Onboarding, onSuccessEvent: LiveEvent<Any>?) {
        viewModelScope.launch {
            showProgressEvent.value = true

            val response = withContext(Dispatchers.IO) {
                network.saveOnboarding(prefs.uid, onboarding)
            }

            showProgressEvent.value = false

            // A null response counts as a failure. If onSuccessEvent is null, a success is only
            // merged into the profile and no event fires.
            if (response != null) {
                userProfile.updateProfile(response)
                onSuccessEvent?.value = true
            } else {
                showError.value = false
            }
        }
    }

    /**
     * Which payload is sent depends on goalType. A weight goal needs a positive deadline and sends
     * weight, target and the formatted deadline. Stay-fit and power goals send only the goal type.
     * Any other state shows an error without a request.
     */
    private fun goToStep3() {
        val deadline = userProfile.deadline
        val goalType = userProfile.goalType

        if (goalType == GoalType.WEIGHT && deadline != null && deadline > 0) {
            val date = Date()
            // The deadline is in epoch milliseconds and is wrapped in a Date so SERVER_DATE_FORMAT
            // can format it as the server's date string.
            date.time = deadline

            val goal = GoalNetw(
                typeId = goalType.serverValue,
                targetWeight = userProfile.targetWeight,
                deadlineDate = TimeUtils.SERVER_DATE_FORMAT.format(date)
            )

            updateOnboardingOnServer(
                Onboarding(
                    weight = userProfile.weight, goal = goal,
                    timezone = Calendar.getInstance().timeZone.id
                ),
                goToStep3Event
            )
        } else if (goalType == GoalType.STAY_FIT || goalType == GoalType.POWER) {
            val goal = GoalNetw(
                typeId = goalType.serverValue
            )

            updateOnboardingOnServer(
                Onboarding(
                    goal = goal,
                    timezone = Calendar.getInstance().timeZone.id
                ),
                goToStep3Event
            )
        } else {
            showError.value = true
        }
    }

    private fun finishOnboarding() {
        // Enums are sent as their server values. If workoutHours is null, a null value is sent
        // instead.
        val workoutHours = userProfile.workoutHours?.serverValue
        // A null illnesses list is sent as null illnesses. Since init puts in Illnesses.NONE,
        // that only happens if it is cleared afterwards.
        val illnesses = userProfile.illnesses?.map { it.serverValue }

        val onboarding = Onboarding(
            illnesses = illnesses,
            workoutHours = workoutHours,
            timezone = Calendar.getInstance().timeZone.id
        )

        updateOnboardingOnServer(onboarding, finishOnboardingEvent)
    }

    /**
     * Only the local profile changes here. Gender reaches the server with the step 1 payload.
     */
    fun setGender(gender: Gender) {
        userProfile.gender = gender
        _userProfile.postValue(userProfile)
    }

    fun setWorkingHours(workingHours: WorkoutHoursPerWeek) {
        // Step 3 restores the hours buttons from each posted profile with their listener attached,
        // so posting an unchanged value would restore and post again without end.
        if (userProfile.workoutHours == workingHours) return
        userProfile.workoutHours = workingHours
        _userProfile.postValue(userProfile)
    }

    /**
     * Passes the event straight to the injected analytics tracker.
     */
    fun trackEvent(event: AnalyticsEvent) {
        analytics.trackEvent(event)
    }
}
