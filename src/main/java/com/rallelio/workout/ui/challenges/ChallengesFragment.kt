/*
 * Shows the challenges screen: a tab toggle between current challenges and challenge history, plus
 * a strip of top achievements, all driven by LiveData from ChallengesViewModel. Clicks on buttons,
 * list items and share actions are forwarded to the view model, and the view model's LiveData
 * answers by changing visibility, filling adapters, showing toasts, opening AchievementsActivity
 * or starting a share chooser. Every observer is tied to viewLifecycleOwner, so observers end with
 * the view and are added again when a new view is created.
 */
package com.rallelio.workout.ui.challenges

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.rallelio.workout.R
import com.rallelio.workout.network.response.Challenge
import com.rallelio.workout.ui.achievements.AchievementsActivity
import kotlinx.android.synthetic.main.fragment_challenges.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class ChallengesFragment : Fragment() {

    /**
     * Resolved lazily through Koin on first access, so the same view model instance outlives
     * recreated views of this fragment.
     */
    private val viewModel by viewModel<ChallengesViewModel>()
    /**
     * The three adapters are rebuilt in onViewCreated for each new view; touching them before that
     * throws because they are lateinit.
     */
    private lateinit var topAchievementsAdapter: TopAchievementsAdapter
    private lateinit var challengesAdapter: ChallengesAdapter
    private lateinit var challengesHistoryAdapter: ChallengesHistoryAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_challenges, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only events where a button becomes checked switch the visible list, as filtered in
        // challengesTabListener.
        requireView().findViewById<MaterialButtonToggleGroup>(R.id.toggleButtonGroupChallenges)
            .addOnButtonCheckedListener(challengesTabListener)

        requireView().findViewById<MaterialButton>(R.id.seeAchievementsButton).setOnClickListener {
            viewModel.seeAchievements()
        }

        requireView().findViewById<MaterialButton>(R.id.seeAllButton).setOnClickListener {
            viewModel.seeAchievements()
        }

        // LiveData delivers values only once the view lifecycle is at least started, so these
        // observers cannot run before the lateinit adapters below are assigned.
        viewModel.showLoading.observe(viewLifecycleOwner, Observer {
            requireView().progressBar.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.showNoInternet.observe(viewLifecycleOwner, Observer {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        })

        viewModel.openAchievementsList.observe(viewLifecycleOwner, Observer {
            openAchievementList()
        })

        viewModel.showError.observe(viewLifecycleOwner, Observer {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
        })

        // This observer and the achievements observer swap the same two layouts in opposite
        // directions, so whichever fires last decides what is shown.
        viewModel.showNoAchievements.observe(viewLifecycleOwner, Observer {
            requireView().achievementsLayout.visibility = View.GONE
            requireView().achievementsEmptyLayout.visibility = View.VISIBLE
        })

        viewModel.showNoHistory.observe(viewLifecycleOwner, Observer {
            requireView().challengesHistoryRV.visibility = View.GONE
            requireView().noChallenges.visibility = View.VISIBLE
        })

        viewModel.achievements.observe(viewLifecycleOwner, Observer {
            requireView().achievementsLayout.visibility = View.VISIBLE
            requireView().achievementsEmptyLayout.visibility = View.GONE
            topAchievementsAdapter.addAll(it)
        })

        // Adapters and the history scroll listener are set up with every view, so a recreated
        // one is filled again from the view model; the first viewModel.update() runs only when
        // there is no saved state.
        showChallengesList()
        topAchievementsAdapter = TopAchievementsAdapter()
        requireView().achievesRV.adapter = topAchievementsAdapter

        challengesAdapter = ChallengesAdapter(object: ChallengesAdapter.OnClickInterface{
            override fun onShareClick(item: Challenge) {
                viewModel.shareChallengeClick(item)
            }

            override fun onItemClick(item: Challenge) {
                viewModel.challengeClick(item)
            }
        })
        requireView().challengesRV.adapter = challengesAdapter
        challengesHistoryAdapter = ChallengesHistoryAdapter(object: ChallengesHistoryAdapter.OnClickInterface{
            override fun onShareClick(item: Challenge) {
                viewModel.shareChallengeClick(item)
            }
        })
        requireView().challengesHistoryRV.adapter = challengesHistoryAdapter

        requireView().challengesHistoryRV.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val mLayoutManager = recyclerView.layoutManager
                // The next history page is requested when the user scrolls down and fewer than
                // pageSize + 1 items remain from the first visible one. For example, with pageSize
                // 20 and 50 items, a first visible position of 30 leaves 20, which is below 21, so
                // onLoadMoreHistory is called.
                if (mLayoutManager != null && dy > 0 && mLayoutManager.itemCount - findFirstVisibleItemPosition(mLayoutManager) < viewModel.historyPageSize + 1) {
                    // scrolling down and close to the end of the list
                    viewModel.onLoadMoreHistory()
                }
            }
        })

        if (savedInstanceState == null) {
            viewModel.update()
        }

        viewModel.challengeStarted.observe(viewLifecycleOwner, Observer {
            // The same adapter update handles both start and stop, and only the toast text
            // differs.
            challengesAdapter.replace(it)
            Toast.makeText(context, R.string.challenge_started, Toast.LENGTH_SHORT).show()
        })

        viewModel.challengeStopped.observe(viewLifecycleOwner, Observer {
            challengesAdapter.replace(it)
            Toast.makeText(context, R.string.challenge_stopped, Toast.LENGTH_SHORT).show()
        })

        viewModel.shareChallenge.observe(viewLifecycleOwner, Observer {
            shareChallenge(it)
        })

        // New challenge lists are handed to addAll, and the adapter decides how they merge with
        // items already shown.
        viewModel.challenges.observe(viewLifecycleOwner, Observer {
            challengesAdapter.addAll(it)
        })

        viewModel.showNoHistory.observe(viewLifecycleOwner, Observer {
            requireView().noChallenges.visibility = View.VISIBLE
            requireView().challengesHistoryRV.visibility = View.GONE
        })

        viewModel.historyChallenges.observe(viewLifecycleOwner, Observer {
            challengesHistoryAdapter.addAll(it)
        })
    }

    /**
     * GridLayoutManager is a subclass of LinearLayoutManager, so both branches return the same
     * kind of position. Any other layout manager type makes the cast throw ClassCastException.
     */
    private fun findFirstVisibleItemPosition(mLayoutManager: RecyclerView.LayoutManager?): Int {
        return if (mLayoutManager is GridLayoutManager) {
            mLayoutManager.findFirstVisibleItemPosition()
        } else {
            (mLayoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        }
    }

    /**
     * When isChecked is false the event is ignored. Ids other than the two tab buttons change
     * nothing.
     */
    private val challengesTabListener = MaterialButtonToggleGroup.OnButtonCheckedListener { _, checkId, isChecked ->
        if (isChecked) {
            when (checkId) {
                R.id.btnChallenges -> {
                    showChallengesList()
                }
                R.id.btnHistory -> {
                    showHistoryList()

                }
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden list's space in the layout while the other list
     * is shown.
     */
    private fun showChallengesList() {
        requireView().historyLayout.visibility = View.INVISIBLE
        requireView().challengesRV.visibility = View.VISIBLE
    }

    private fun showHistoryList() {
        requireView().historyLayout.visibility = View.VISIBLE
        requireView().challengesRV.visibility = View.INVISIBLE
    }

    private fun shareChallenge(challenge: Challenge) {
        // A null or empty share URL quietly does nothing, so no empty share sheet is opened.
        if (challenge.shareUrl.isNullOrEmpty()) return
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.challenge_share_text))
        sendIntent.putExtra(Intent.EXTRA_TEXT, challenge.shareUrl)
        // The plain-text send intent is wrapped in a system chooser, with the URL as the text body
        // and a fixed subject string.
        val chooserIntent = Intent.createChooser(sendIntent, getString(R.string.share_with))
        // If the chooser intent is null, the generic error toast is shown instead of starting an
        // activity.
        chooserIntent?.let {
            startActivity(it)
        } ?: run {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openAchievementList() {
        // When the fragment is no longer attached, context is null and the navigation is silently
        // skipped.
        context?.let {
            startActivity(Intent(it, AchievementsActivity::class.java))
        }
    }
}
