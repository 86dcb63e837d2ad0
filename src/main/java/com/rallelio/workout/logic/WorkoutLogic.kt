/*
 * Runs a workout session by sending events to the network service and playing back, one at a time,
 * the actions it returns to every registered UI listener. Replies to start, pulse and confirm
 * events are appended on the main thread to a shared queue. doNextAction then takes the first
 * action on a background thread and sends it, by server event type, to a LiveData on each
 * listener, skipping unknown or unhandled types. onActionDone sends the finished action's confirm
 * event and feeds the reply back into the same queue. Status is reloaded from the server when a
 * retry loop gives up or the session finishes.
 */
package com.rallelio.workout.logic

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.response.EventRequest
import com.rallelio.workout.network.response.workout.WorkoutAction
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.utils.interfaces.INetworkUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

class WorkoutLogic(private val context: Context,
                   private val networkUtils: INetworkUtils,
                   private val network: IWorkoutNetwork,
                   private val prefs: IPrefs
): IWorkoutLogic {

    companion object {
        /**
         * Caps each retry loop. countOfAttempt starts at 1 and is post-incremented in the check,
         * so it passes for values 1 through 10: at most ten sendEvent calls, stopping at the first
         * non-null reply.
         */
        private const val MAX_COUNT_OF_ATTEMPT = 10
    }

    /**
     * With a SupervisorJob, one failing child does not cancel its siblings. cancelChildren in
     * stopCurrentWork cancels the children but keeps the scope usable for later launches.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + job)

    // Filled on the main thread and taken from on pool threads, so each access holds its lock.
    private val actionList: MutableList<WorkoutAction> = Collections.synchronizedList(mutableListOf())

    private val _status: MutableLiveData<IWorkoutStatus> = MutableLiveData()
    override val status: LiveData<IWorkoutStatus> = _status
    // A screen may unregister while an event to it is being sent, so the list is copied on write.
    private val workoutUIEvents: MutableList<IWorkoutUIEvents> = CopyOnWriteArrayList()

    override var isScreenVisible: Boolean = false

    override val isAudioMuted = MutableLiveData<Boolean>(false)
    override val isAudioPaused = MutableLiveData<Boolean>(false)

    init {
        // This uses setValue, so the object must be built on the main thread. Later writes from
        // background threads use postValue instead.
        _status.value = NotInitializedWorkoutStatus()
    }

    override fun setAudioMuted(value: Boolean) {
        isAudioMuted.postValue(value)
    }

    override fun setAudioPaused(value: Boolean) {
        isAudioPaused.postValue(value)
    }

    override fun updateStatus() {
        // Observers see the not-initialized state right away, until the server reply is posted
        // over it.
        _status.postValue(NotInitializedWorkoutStatus())
        scope.launch(Dispatchers.IO) {
            updateStatusSync()
        }
    }

    override fun onVideoError() {
        updateStatus()
    }

    override fun onGoalChanged() {
        scope.launch(Dispatchers.Main) {
            // cancelChildren also cancels this coroutine. Neither call suspends, though, so
            // updateStatus still runs and its new launch goes ahead.
            stopCurrentWork()
            updateStatus()
        }
    }

    override suspend fun getMusic() = network.getSounds(prefs.uid)

    override suspend fun updateStatusSync() {
        val statusResponse = network.getStatus(prefs.uid)
        // A missing reply, or one with a null statusType, is treated as not initialized.
        val status = if (statusResponse?.statusType != null) {
            statusResponse
        } else {
            NotInitializedWorkoutStatus()
        }

        _status.postValue(status)
    }

    override fun userRequestedQuit() {
        // The queue is emptied and pending work cancelled before LEAVE_TRAINING is sent, so no
        // queued action is shown after quitting.
        stopCurrentWork()
        scope.launch(Dispatchers.Main) {
            var response: MutableList<WorkoutAction>? = null
            var countOfAttempt = 1
            while (response == null && countOfAttempt++ <= MAX_COUNT_OF_ATTEMPT) {
                response = withContext(Dispatchers.IO) {
                    network.sendEvent(prefs.uid, EventRequest(SendEvent.LEAVE_TRAINING))
                }
            }

            // Listeners are told to finish even if all ten attempts failed.
            workoutUIEvents.forEach {
                it.finishExercise.value = true
            }

            updateStatus()
        }
    }

    override fun canStartWorkout() {
        scope.launch(Dispatchers.IO) {
            val response = network.sendEvent(prefs.uid, EventRequest(SendEvent.START_TRAINING))
            withContext(Dispatchers.Main) {
                // An empty or null reply adds nothing. doNextAction still runs, so actions that
                // were already queued go on.
                if (!response.isNullOrEmpty()) {
                    actionList.addAll(response)
                }
                doNextAction()
            }
        }
    }

    override fun heartRateCalculated(heartRate: Int) {
        scope.launch(Dispatchers.IO) {
            var response: MutableList<WorkoutAction>? = null
            var countOfAttempt = 1
            while (response == null && countOfAttempt++ <= MAX_COUNT_OF_ATTEMPT) {
                response = network.sendEvent(prefs.uid, EventRequest(SendEvent.PULSE_MEASUREMENT, heartRate))
            }
            response?.let {
                withContext(Dispatchers.Main) {
                    actionList.addAll(it)
                    doNextAction()
                }
            }
            // Only after ten failed calls is the status refreshed.
            if (response == null) {
                updateStatusSync()
            }
        }
    }

    override fun registerUIEvents(uiEvents: IWorkoutUIEvents) {
        // Skipping duplicates keeps one listener from getting every event twice.
        if (!workoutUIEvents.contains(uiEvents)) {
            workoutUIEvents.add(uiEvents)
        }
    }

    override fun unRegisterUIEvents(uiEvents: IWorkoutUIEvents) {
        if (workoutUIEvents.contains(uiEvents)) {
            workoutUIEvents.remove(uiEvents)
        }
    }

    private fun doNextAction() {
        scope.launch(Dispatchers.Default) {
            if (actionList.isNotEmpty()) {
                // The removal is locked and null-tolerant because another doNextAction coroutine
                // may take the last item between the emptiness check and this line.
                val action = synchronized(actionList) { actionList.removeFirstOrNull() } ?: return@launch
                val payload = action.payload
                val serverEvent = ServerEvent.find(action.type)
                if (serverEvent == null) {
                    doNextAction() //skip that action
                    return@launch
                }
                // Screen actions end the chain here. The next action is taken only when
                // onActionDone is called for this one.
                if (serverEvent == ServerEvent.EXERCISE && payload != null) {
                    withContext(Dispatchers.Main) {
                        workoutUIEvents.forEach {
                            it.showWorkoutExerciseScreen.value = action
                        }
                    }
                } else if ((serverEvent == ServerEvent.GOOD_BYE ||
                        serverEvent == ServerEvent.RECOVER ||
                        serverEvent == ServerEvent.REST ||
                        serverEvent == ServerEvent.COOLDOWN) && payload != null) {
                    withContext(Dispatchers.Main) {
                        workoutUIEvents.forEach {
                            it.showWorkoutVideoScreen.value = action
                        }
                    }
                } else if (serverEvent == ServerEvent.PULSE_MEASUREMENT &&
                        payload != null) {
                    withContext(Dispatchers.Main) {
                        workoutUIEvents.forEach {
                            it.showHeartRateScreen.value = action
                        }
                    }
                } else if (serverEvent == ServerEvent.FINISHED) {
                    // FINISHED stops taking actions and reloads the status. Anything left in the
                    // queue stays until stopCurrentWork clears it.
                    updateStatusSync()
                } else {
                    // Types with no branch, and screen types whose payload is null, are skipped.
                    doNextAction()
                }
            }
        }
    }


    override fun continueWorkout() {
        // Work resumes only when the last known status is IN_PROGRESS. canStartWorkout sends
        // START_TRAINING again and queues the reply.
        if (status.value?.statusType == WorkoutStatusType.IN_PROGRESS) {
            canStartWorkout()
        }
    }

    override fun onActionDone(workoutAction: WorkoutAction) {
        val actionEvent = workoutAction.confirmEvent
        // Without a confirm event there is no server call, and the queue simply moves to its next
        // item.
        if (actionEvent.isNullOrEmpty()) {
            doNextAction()
            return
        }
        scope.launch(Dispatchers.IO) {
            var response: MutableList<WorkoutAction>? = null
            var countOfAttempt = 1
            while (response == null && countOfAttempt++ <= MAX_COUNT_OF_ATTEMPT) {
                response = network.sendEvent(prefs.uid, EventRequest(actionEvent))
            }
            response?.let {
                withContext(Dispatchers.Main) {
                    actionList.addAll(it)
                    doNextAction()
                }
            }
            if (response == null) {
                updateStatusSync()
            }
        }
    }

    override fun userStartWorkout() {
        // Only connectivity is checked here. No event is sent until the user answers.
        if (networkUtils.isConnected()) {
             workoutUIEvents.forEach {
                it.showAskHowUserFeeling.value = true
            }
        } else {
            workoutUIEvents.forEach {
                it.showNoInternetError.value = true
            }
        }
    }

    override fun userAnsweredFeelFaintOrDizzy() {
        scope.launch(Dispatchers.Main) {
            workoutUIEvents.forEach {
                it.showRestoreDialog.value = true
            }
        }
    }

    override fun userFeelFaintOrDizzy() {
        scope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // This is a single attempt with its reply ignored. The get-well dialog is shown
                // whether or not the call succeeded.
                network.sendEvent(prefs.uid, EventRequest(SendEvent.DELAY_TRAINING))
            }
            workoutUIEvents.forEach {
                it.showGetWellDialog.value = true
            }
        }
    }

    /**
     * Stops all coroutines and clear actions
     */
    fun stopCurrentWork() {
        scope.coroutineContext.cancelChildren()
        // This runs right after cancellation, so actions already queued are dropped. A cancelled
        // coroutine could still add a reply if it is past its last suspension point.
        actionList.clear()
    }

    override fun clear() {
        stopCurrentWork()
        // setValue requires the main thread, so clear must be called from it.
        _status.value = NotInitializedWorkoutStatus()
        workoutUIEvents.clear()
    }
}
