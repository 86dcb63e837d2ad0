/*
 * Screens observe workout status and audio state as LiveData and send user and screen inputs as
 * plain calls. Events bound for a screen go through the IWorkoutUIEvents object that the screen
 * registers and later unregisters.
 */
package com.rallelio.workout.logic

import androidx.lifecycle.LiveData
import com.rallelio.workout.network.response.workout.WorkoutAction

/**
 * The workout state machine that the screens drive; WorkoutLogic is its one implementation.
 */
interface IWorkoutLogic {
    val status: LiveData<IWorkoutStatus>
    var isScreenVisible: Boolean
    val isAudioMuted: LiveData<Boolean>
    val isAudioPaused: LiveData<Boolean>
    fun setAudioMuted(value: Boolean)
    fun setAudioPaused(value: Boolean)
    fun updateStatus()
    fun onVideoError()
    fun onGoalChanged()
    /**
     * getMusic suspends and may return null, so callers must handle a missing list.
     */
    suspend fun getMusic(): List<String>?
    suspend fun updateStatusSync()
    fun userRequestedQuit()
    fun canStartWorkout()
    fun heartRateCalculated(heartRate: Int)
    /**
     * The same object passed here is the one to pass to unRegisterUIEvents.
     */
    fun registerUIEvents(uiEvents: IWorkoutUIEvents)
    fun unRegisterUIEvents(uiEvents: IWorkoutUIEvents)
    fun continueWorkout()
    fun onActionDone(workoutAction: WorkoutAction)
    fun userStartWorkout()
    fun userAnsweredFeelFaintOrDizzy()
    fun userFeelFaintOrDizzy()
    fun clear()
}
