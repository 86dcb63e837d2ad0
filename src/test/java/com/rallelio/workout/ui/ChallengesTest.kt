/*
 * Exercises the challenges and achievements screens against the test server. It covers list sizes,
 * history paging on scroll, starting and stopping a challenge by tapping a row, sharing a
 * challenge link, earned marks on achievements, lists after recreation, and the adapters' binding
 * and removal. Server data is set up through IWorkoutNetwork before the screen starts, and
 * server.clock is moved back to date a record in the past, then restored. Lists are read through
 * RecyclerView adapters and view holders once waitUntil sees them filled.
 */
package com.rallelio.workout.ui

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rallelio.workout.AppTestBase
import com.rallelio.workout.R
import com.rallelio.workout.network.IWorkoutNetwork
import com.rallelio.workout.network.response.Achievement
import com.rallelio.workout.network.response.StartStopChallengeRequest
import com.rallelio.workout.network.response.WorkoutData
import com.rallelio.workout.ui.achievements.AchievementsActivity
import com.rallelio.workout.ui.achievements.AchievementsAdapter
import com.rallelio.workout.ui.challenges.ChallengesActivity
import com.rallelio.workout.ui.challenges.TopAchievementsAdapter
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChallengesTest : AppTestBase() {

    /**
     * Resolved from koin on each use.
     */
    private val network get() = koin<IWorkoutNetwork>()

    /**
     * Throws if the row at that position has no view holder yet, so callers wait for it first.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun listsShowTheServersChallengesAndOlderWeeksLoadOnScroll() {
        val token = signIn()
        val now = System.currentTimeMillis()
        // The challenge is started twelve weeks in the past, and the clock is restored before the
        // screen makes its requests.
        server.clock = { now - TimeUnit.DAYS.toMillis(7 * 12) }
        network.startChallenge(token, StartStopChallengeRequest("three_workouts"))
        server.clock = System::currentTimeMillis

        val screen = start<ChallengesActivity>().get()
        val current = screen.findViewById<RecyclerView>(R.id.challengesRV)
        val history = screen.findViewById<RecyclerView>(R.id.challengesHistoryRV)
        // Three current challenges and a first page of twenty history rows are expected.
        waitUntil { current.adapter?.itemCount == 3 && history.adapter?.itemCount == 20 }
        assertTrue("Three workouts" in shownTexts(screen))
        // No achievement is earned yet, so the empty layout shows.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.achievementsEmptyLayout).visibility)

        screen.findViewById<View>(R.id.btnHistory).performClick()
        waitUntil { history.isShown }
        // Scrolling far down loads older weeks, six more rows for a total of 26.
        history.scrollBy(0, 10_000)
        waitUntil { history.adapter?.itemCount == 26 }
    }

    @Test
    fun tapStartsAndStopsAChallenge() {
        val token = signIn()
        val screen = start<ChallengesActivity>().get()
        val current = screen.findViewById<RecyclerView>(R.id.challengesRV)
        waitUntil { current.adapter?.itemCount == 3 && current.findViewHolderForAdapterPosition(0) != null }

        // The first tap starts the first challenge. The server then records a subscription for it
        // whose third value is null.
        row(current, 0).performClick()
        waitUntil { lastToast() == app.getString(R.string.challenge_started) }
        assertTrue(server.user(token).subscriptions.any { it.first == "three_workouts" && it.third == null })

        // A second tap on the same row stops it, which leaves no subscription with a null third
        // value.
        row(current, 0).performClick()
        waitUntil { lastToast() == app.getString(R.string.challenge_stopped) }
        assertTrue(server.user(token).subscriptions.none { it.third == null })
    }

    @Test
    fun shareSendsTheChallengesUrl() {
        signIn()
        val screen = start<ChallengesActivity>().get()
        val current = screen.findViewById<RecyclerView>(R.id.challengesRV)
        waitUntil { current.findViewHolderForAdapterPosition(1) != null }
        row(current, 1).findViewById<View>(R.id.shareButton).performClick()
        waitUntil { true }

        val chooser = nextStarted(screen)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text is the server url followed by the path for the second row's challenge.
        assertEquals(server.url + "challenge/daily_breath", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun achievementsListShowsEarnedAndUnearned() {
        val token = signIn()
        // Three weight updates with the values 80, 79 and 78.
        repeat(3) { network.updateWorkoutData(token, WorkoutData(weight = "${80 - it}")) }
        val screen = start<AchievementsActivity>().get()
        val list = screen.findViewById<RecyclerView>(R.id.achievesRV)
        waitUntil { list.adapter?.itemCount == 4 && list.findViewHolderForAdapterPosition(3) != null }

        val checked = (0 until 4).map { row(list, it).findViewById<View>(R.id.iconChecked).visibility == View.VISIBLE }
        // Only the fourth achievement is marked as earned.
        assertEquals(listOf(false, false, false, true), checked)
        assertTrue("On the scale" in shownTexts(screen))
    }

    @Test
    fun listsAreFilledAgainWhenTheScreensAreRecreated() {
        val token = signIn()
        repeat(3) { network.updateWorkoutData(token, WorkoutData(weight = "${80 - it}")) }
        val challenges = start<ChallengesActivity>()
        waitUntil { challenges.get().findViewById<RecyclerView>(R.id.challengesRV).adapter?.itemCount == 3 }
        // recreate replaces the activity, so get() below reads the new instance's lists.
        challenges.recreate()
        waitUntil { true }
        assertEquals(3, challenges.get().findViewById<RecyclerView>(R.id.challengesRV).adapter?.itemCount)
        // The challenges screen also lists one achievement after the three weight updates.
        assertEquals(1, challenges.get().findViewById<RecyclerView>(R.id.achievesRV).adapter?.itemCount)

        val achievements = start<AchievementsActivity>()
        waitUntil { achievements.get().findViewById<RecyclerView>(R.id.achievesRV).adapter?.itemCount == 4 }
        achievements.recreate()
        waitUntil { true }
        assertEquals(4, achievements.get().findViewById<RecyclerView>(R.id.achievesRV).adapter?.itemCount)
    }

    @Test
    fun achievementRowsShowOnlyTheirOwnItem() {
        signIn()
        // The activity is used only as the context for the parent view.
        val parent = FrameLayout(start<AchievementsActivity>().get())
        val described = Achievement("Early bird", "icon.png", null, "Train before eight")
        // An achievement with a null icon and no description argument.
        val plain = Achievement("Plain", null, null)
        val adapter = AchievementsAdapter().apply { addAll(listOf(described, plain)) }

        // A row bound again for an achievement without a description or icon shows neither.
        val row = adapter.onCreateViewHolder(parent, 0)
        // The described item is bound first and the plain one second, to check that the earlier
        // text does not stay in the reused row.
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        assertEquals("", row.itemView.findViewById<TextView>(R.id.descrAchievement).text.toString())
        val top = TopAchievementsAdapter().apply { addAll(listOf(plain)) }
        // The plain item is bound in the top adapter. This part passes as long as binding does not
        // throw.
        top.onBindViewHolder(top.onCreateViewHolder(parent, 0), 0)

        // remove(start, count) takes count rows from start.
        adapter.addAll(listOf(Achievement("Third", null, null), Achievement("Fourth", null, null)))
        // After adding, the items are Early bird, Plain, Third and Fourth. Removing two from index
        // 1 drops Plain and Third.
        adapter.remove(1, 2)
        assertEquals(listOf("Early bird", "Fourth"), adapter.allItems.map { it.title })
    }
}
