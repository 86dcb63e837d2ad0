/*
 * Shows a list of Challenge items in a RecyclerView, inflating one row per item, coloring each
 * row's background by difficulty level and sizing a progress bar by weight. One shared click
 * listener serves both the row and its share button. Each clicked view's tag holds its view
 * holder, so the listener can look up the current adapter position and item, then call
 * onShareClick or onItemClick. The context and inflater are captured from the first parent in
 * onCreateViewHolder, so binding depends on a holder having been created first.
 */
package com.rallelio.workout.ui.challenges

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.rallelio.workout.R
import com.rallelio.workout.network.response.Challenge
import com.rallelio.workout.utils.ui.RecyclerArrayAdapter
import java.util.Locale

class ChallengesAdapter(
    private val onClickInterface: OnClickInterface? = null
) : RecyclerArrayAdapter<Challenge, RecyclerView.ViewHolder>() {

    private lateinit var context: Context
    private lateinit var layoutInflater: LayoutInflater

    /**
     * Does nothing when no interface was given. It skips holders whose adapterPosition is
     * negative, which happens once a row has been removed, so getItem never gets an invalid index.
     */
    private val onClickListener = View.OnClickListener {
        if (onClickInterface == null) {
            return@OnClickListener
        }

        val holder = it.tag
        if (holder is ChallengesVH) {
            val position = holder.adapterPosition
            if (position >= 0) {
                val item = getItem(position)
                // The clicked view's id picks the callback; a click on the row itself goes to
                // onItemClick.
                if (it.id == R.id.shareButton) {
                    onClickInterface.onShareClick(item)
                } else {
                    onClickInterface.onItemClick(item)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Set once from the first parent, then reused for every later row and every bind.
        if (!::context.isInitialized) {
            context = parent.context
        }

        if (!::layoutInflater.isInitialized) {
            layoutInflater = LayoutInflater.from(context)
        }

        val itemView = layoutInflater.inflate(R.layout.challenges_list_item, parent, false)
        return ChallengesVH(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        if (holder is ChallengesVH) {
            holder.bindItem(context, item, onClickListener)
        }
    }

    inner class ChallengesVH(private val mainView: View) :
        RecyclerView.ViewHolder(mainView) {
        private val challengeName = mainView.findViewById<MaterialTextView>(R.id.challengeName)
        private val challengeDescription = mainView.findViewById<MaterialTextView>(R.id.challengeDescription)
        private val startStopView = mainView.findViewById<AppCompatImageView>(R.id.startStopIcon)
        private val progressView = mainView.findViewById<View>(R.id.progressView)
        private val shareButton = mainView.findViewById<AppCompatImageView>(R.id.shareButton)
        fun bindItem(context: Context, item: Challenge, onClickListener: View.OnClickListener) {
            mainView.setOnClickListener(onClickListener)
            // The tag lets onClickListener find this holder from the clicked view.
            mainView.tag = this
            challengeName.text = item.title
            challengeDescription.text = item.description

            // The level is compared in lowercase, so "Hard" and "HARD" match too. Any value other
            // than hard or medium gets the easy background.
            when (item.level.lowercase(Locale.getDefault())) {
                "hard" -> {
                    mainView.setBackgroundResource(R.drawable.challenges_hard_bg_shape)
                }
                "medium" -> {
                    mainView.setBackgroundResource(R.drawable.challenges_medium_bg_shape)
                }
                else -> {
                    mainView.setBackgroundResource(R.drawable.challenges_easy_bg_shape)
                }
            }

            // With a width of 0, the bar's width comes from its weight, here the progress,
            // relative to its siblings. These params take effect only if the parent is a
            // LinearLayout.
            val progressViewLayoutParams = LinearLayout.LayoutParams(
                0,
                context.resources.getDimensionPixelSize(R.dimen.challenge_progress_height)
            )
            progressViewLayoutParams.weight = item.progress.toFloat()
            progressView.layoutParams = progressViewLayoutParams

            if (item.isStarted) {
                startStopView.setImageResource(R.drawable.ic_challenge_in_progress)
                progressView.visibility = View.VISIBLE
            } else {
                startStopView.setImageResource(R.drawable.ic_challenge_start)
                // INVISIBLE keeps the bar's space, so the row layout does not shift between
                // started and unstarted items.
                progressView.visibility = View.INVISIBLE
            }
            startStopView.visibility = View.VISIBLE
            shareButton.setOnClickListener(onClickListener)
            shareButton.tag = this
        }
    }

    /**
     * Each callback receives the item at the clicked row's current position.
     */
    interface OnClickInterface {
        fun onItemClick(item: Challenge)
        fun onShareClick(item: Challenge)
    }
}
