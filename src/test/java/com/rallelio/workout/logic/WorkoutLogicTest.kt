/*
 * Drives WorkoutLogic against a network built as a dynamic proxy over IWorkoutNetwork, so each
 * test scripts the server's answers and reads back which events were sent. sendEvent records the
 * event name and pops the next scripted answer, and a null answer stands for a failed send.
 * getStatus returns a SCHEDULED status and counts its calls. Tests observe the LiveData in
 * WorkoutUIEvents and poll with waitUntil for the logic's results.
 */
package com.rallelio.workout.logic

import com.rallelio.workout.AppTestBase
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.response.EventRequest
import com.rallelio.workout.network.response.workout.ServerWorkoutStatus
import com.rallelio.workout.network.response.workout.WorkoutAction
import com.rallelio.workout.network.response.workout.WorkoutPayloadData
import com.rallelio.workout.prefs.Prefs
import com.rallelio.workout.utils.NetworkUtilsImpl
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test

class WorkoutLogicTest : AppTestBase() {

    /**
     * Event names in the order sendEvent received them, guarded by this list's own monitor inside
     * the proxy.
     */
    private val sent = mutableListOf<String>()
    /**
     * Scripted replies to sendEvent, taken from the front. A null entry is handed back as a null
     * reply.
     */
    private var answers = mutableListOf<ArrayList<WorkoutAction>?>()
    private var statusAsked = 0

    /**
     * A network that answers the events from a script, one answer per call, and counts status
     * requests.
     */
    private val network = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWorkoutNetwork::class.java)) { _, method, args ->
        when (method.name) {
            "sendEvent" -> synchronized(sent) {
                // Only args[1], the EventRequest, is read.
                sent += (args[1] as EventRequest).event
                // Once the script runs out, every further send gets an empty action list.
                if (answers.isEmpty()) arrayListOf() else answers.removeAt(0)
            }
            "getStatus" -> ServerWorkoutStatus("SCHEDULED").apply { fillData() }.also { statusAsked++ }
            else -> null
        }
    } as IWorkoutNetwork

    /**
     * One payload, reused by every scripted action that needs one.
     */
    private val payload = WorkoutPayloadData(videoUrl = "video.mp4")

    /**
     * Each call builds a new WorkoutLogic wired to the proxy network and registers the shared
     * events holder. Both tests attach their observers before calling it.
     */
    private fun logic() = WorkoutLogic(app, NetworkUtilsImpl(app), network, Prefs(app)).also {
        it.registerUIEvents(events)
    }

    /**
     * Initialised with the test instance, so it exists before any call to logic().
     */
    private val events = WorkoutUIEvents()

    @Test
    fun unknownActionsAreSkippedAndFinishedFetchesTheStatus() {
        val shown = mutableListOf<String>()
        events.showWorkoutExerciseScreen.observeForever { shown += it.type }
        // The unknown DANCE action comes first. The test expects only EXERCISE to reach the
        // screen.
        answers = mutableListOf(arrayListOf(WorkoutAction("DANCE", null, payload), WorkoutAction("EXERCISE", "DONE_0", payload), WorkoutAction("FINISHED")))
        val logic = logic()

        // canStartWorkout sends START_TRAINING, and the scripted answer to it is the three actions
        // above.
        logic.canStartWorkout()
        waitUntil { shown.isNotEmpty() }
        assertEquals(listOf("EXERCISE"), shown)

        // Confirming the exercise sends its DONE_0 id. The queued FINISHED action then leads to
        // one status request, which reports SCHEDULED.
        logic.onActionDone(WorkoutAction("EXERCISE", "DONE_0", payload))
        waitUntil { statusAsked == 1 }
        waitUntil { logic.status.value?.statusType == WorkoutStatusType.SCHEDULED }
        assertEquals(listOf("START_TRAINING", "DONE_0"), sent)
    }

    @Test
    fun failedSendsAreRetriedUpToTenTimes() {
        val shown = mutableListOf<String>()
        events.showWorkoutVideoScreen.observeForever { shown += it.type }
        val logic = logic()

        // A confirmation that fails three times gets through on the fourth attempt, and the
        // actions it answers with come next.
        answers = mutableListOf(arrayListOf(WorkoutAction("EXERCISE", "DONE_0", payload)))
        logic.canStartWorkout()
        waitUntil { sent.size == 1 }
        // Three null replies make the first three DONE_0 sends fail, and the fourth reply succeeds
        // with a REST action.
        answers = mutableListOf(null, null, null, arrayListOf(WorkoutAction("REST", null, payload)))
        logic.onActionDone(WorkoutAction("EXERCISE", "DONE_0", payload))
        waitUntil { shown == listOf("REST") }
        // START_TRAINING was the first send, so dropping it leaves the four DONE_0 attempts.
        assertEquals(List(4) { "DONE_0" }, sent.drop(1))

        // A pulse that never gets through is sent ten times, then the status is fetched.
        sent.clear()
        // Twelve nulls are more than the ten attempts, so every pulse send fails.
        answers = MutableList(12) { null }
        // Sends PULSE_MEASUREMENT. After ten failed tries the status is fetched, which is the
        // first status request in this test.
        logic.heartRateCalculated(20)
        waitUntil { statusAsked == 1 }
        assertEquals(List(10) { "PULSE_MEASUREMENT" }, sent)
    }
}
