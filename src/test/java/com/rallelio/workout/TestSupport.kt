/*
 * Base for the Robolectric tests. It starts one WorkoutServer for the whole test JVM and points
 * the app at it through a system property, and it stops Koin after each test. Its helpers run the
 * main looper, let time pass, sign a user in, go offline and read started activities, toasts and
 * visible text.
 */
package com.rallelio.workout

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.prefs.IPrefs
import com.rallelio.workout.projectmodel.IUserProfile
import java.time.Duration
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import workoutserver.WorkoutServer

/**
 * The app under Robolectric against the replacement server, which every test shares.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    companion object {
        /**
         * Lazy in the companion, so the server starts once per JVM, and the endpoint property is
         * set as soon as it has started.
         */
        val server: WorkoutServer by lazy {
            WorkoutServer.start().also { System.setProperty("workout.endpoint", it.url) }
        }
    }

    /**
     * The Application that Robolectric built for this test, cast to App.
     */
    val app: App get() = RuntimeEnvironment.getApplication() as App

    /**
     * Touching server forces the lazy start from every test instance; after the first it just
     * returns the running server.
     */
    init {
        server
    }

    /**
     * Reads from Koin's global context, so it works only while Koin is started, that is, before
     * stopApp runs.
     */
    inline fun <reified T : Any> koin(): T = GlobalContext.get().koin.get()

    @After
    fun stopApp() = stopKoin()

    /**
     * Runs the main looper, and the app's background work, until the condition holds.
     */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // With the default 10 000 ms, check throws IllegalStateException about ten seconds after
        // the call if the condition still fails.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling the main looper first runs the callbacks posted to it, so results posted back
            // by background work are seen before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            // The short sleep lets background threads move on between polls.
            Thread.sleep(5)
        }
    }

    /**
     * Lets the main looper's clock run on, as time passing on a phone would.
     */
    fun passTime(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * A user the server knows, stored as signed in, with the profile the start would load.
     */
    fun signIn(subscribed: Boolean = true, onboardingFinished: Boolean = true): String {
        // The server creates the user and answers with its token, which is stored as uid so the
        // app counts as signed in.
        val token = server.createUser(subscribed, onboardingFinished)
        koin<IPrefs>().uid = token
        loadProfile()
        return token
    }

    /**
     * Merges the user profile first and then the workout profile into the shared IUserProfile,
     * both fetched with the stored uid.
     */
    fun loadProfile() {
        val network = koin<IWorkoutNetwork>()
        val profile = koin<IUserProfile>()
        profile.updateProfile(network.getUserProfile(koin<IPrefs>().uid, false))
        profile.updateProfile(network.getWorkoutProfile(koin<IPrefs>().uid))
    }

    /**
     * Clearing the shadow's networks makes the connectivity manager report no network, so any code
     * that checks connectivity sees the device as offline.
     */
    fun goOffline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).clearAllNetworks()

    inline fun <reified T : Activity> start(intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(T::class.java, intent).setup()

    /**
     * Pops the next intent the activity started, so each call returns the one after it, and null
     * once none are left.
     */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * Null when no toast has been shown.
     */
    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * The texts a screen shows, snackbars included.
     */
    fun shownTexts(activity: Activity): List<String> = texts(activity.window.decorView)

    /**
     * Unlike the texts helper in StartApp, this one keeps blank texts and drops only views that
     * aren't shown.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { view.isShown }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
