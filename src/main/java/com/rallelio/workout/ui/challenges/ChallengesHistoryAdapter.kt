/*
 * Shows a challenge history as one list that mixes date header rows and challenge cards. Each
 * AdapterItem's viewType picks the layout and holder class. Binding then checks both the type id
 * and the class of the item's value before it casts. Every share button uses one listener. That
 * listener finds its row through the holder stored in the button's tag, then looks up the current
 * item and passes the Challenge to the optional OnClickInterface.
 */
package com.rallelio.workout.ui.challenges

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.google.android.material.textview.MaterialTextView
import com.rallelio.workout.R
import com.rallelio.workout.network.response.Challenge
import com.rallelio.workout.network.response.HistoryChallenge
import com.rallelio.workout.utils.ui.AdapterItem
import com.rallelio.workout.utils.ui.RecyclerArrayAdapter

/**
 * With no onClickInterface, share taps are ignored, because the shared listener returns at once.
 */
class ChallengesHistoryAdapter(
    private val onClickInterface: OnClickInterface? = null
) : RecyclerArrayAdapter<AdapterItem, ViewHolder>() {
    /**
     * Both fields are filled from the first parent seen in onCreateViewHolder. onBindViewHolder
     * reads context, which works because RecyclerView creates a holder before it binds one.
     */
    lateinit var context: Context
    lateinit var layoutInflater: LayoutInflater

    /**
     * One instance serves every card. It reads the row from the view tag when the tap happens, not
     * from captured item data, so a recycled holder reports its current position.
     */
    private val onClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            onClickInterface ?: return

            when (val tag = view.tag) {
                is ChallengesVH -> {
                    val adapterPosition = tag.adapterPosition

                    // The position is negative when the row has been removed or is not yet laid
                    // out, and getItem would then be out of range.
                    if (adapterPosition >= 0) {
                        val item = getItem(adapterPosition)

                        // Only a Challenge value and the shareButton id lead to a callback; any
                        // other id does nothing.
                        if (item.value is Challenge) {
                            when (view.id) {
                                R.id.shareButton -> onClickInterface.onShareClick(item.value)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (!::context.isInitialized) context = parent.context
        if (!::layoutInflater.isInitialized) layoutInflater = LayoutInflater.from(context)

        val result: ViewHolder

        // Every viewType other than the TYPE_DATE id, including unknown ones, gets a challenge
        // card layout.
        when (viewType) {
            HistoryAdapterType.TYPE_DATE.id -> {
                val view = layoutInflater.inflate(R.layout.challenges_dates_list_item, parent, false)
                result = DatesVH(view)
            }
            else -> {
                val view = layoutInflater.inflate(R.layout.challenges_list_item, parent, false)
                result = ChallengesVH(view)
            }
        }

        return result
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        // When the type id and the value class do not match one of these two pairs, the holder is
        // left unbound.
        when {
            item.viewType == HistoryAdapterType.TYPE_DATE.id && item.value is HistoryChallenge -> {
                (holder as? DatesVH)?.bindItem(context, item.value)
            }

            item.viewType == HistoryAdapterType.TYPE_CHALLENGE.id && item.value is Challenge -> {
                (holder as? ChallengesVH)?.bindItem(context, item.value, onClickListener)
            }
        }
    }

    interface OnClickInterface {
        fun onShareClick(item: Challenge)
    }

    inner class ChallengesVH(view: View) : ViewHolder(view) {
        private val challengeName: MaterialTextView = view.findViewById(R.id.challengeName)
        private val challengeDescription: MaterialTextView = view.findViewById(R.id.challengeDescription)
        private val progressView: View = view.findViewById(R.id.progressView)
        private val mainView: View = view
        private val shareButton: AppCompatImageView = view.findViewById(R.id.shareButton)
        private val startStopView: AppCompatImageView = view.findViewById(R.id.startStopIcon)

        fun bindItem(context: Context, item: Challenge, listener: View.OnClickListener) {
            // The card itself takes no taps; only the share button reacts.
            mainView.isClickable = false
            mainView.isFocusable = false
            challengeName.text = item.title
            challengeDescription.text = item.description

            // The level is compared with exact, case-sensitive strings, so any other value gets
            // the easy background.
            when (item.level) {
                "hard" -> mainView.setBackgroundResource(R.drawable.challenges_hard_bg_shape)
                "medium" -> mainView.setBackgroundResource(R.drawable.challenges_medium_bg_shape)
                else -> mainView.setBackgroundResource(R.drawable.challenges_easy_bg_shape)
            }

            // A width of 0 makes the bar's size come from its weight relative to the other
            // weighted children of its parent LinearLayout. For example, a progress of 0 gives the
            // bar no width.
            val layoutParams = LinearLayout.LayoutParams(
                0,
                context.resources.getDimensionPixelSize(R.dimen.challenge_progress_height)
            )
            layoutParams.weight = item.progress.toFloat()
            progressView.layoutParams = layoutParams

            shareButton.setOnClickListener(listener)
            // The shared listener uses this tag to find the holder and its adapterPosition.
            shareButton.tag = this
        }
    }

    inner class DatesVH(view: View) : ViewHolder(view) {
        private val challengeDates: MaterialTextView = view.findViewById(R.id.challengeDates)

        fun bindItem(context: Context, item: HistoryChallenge) {
            // Both converted dates fill the placeholders of the challenge_dates string resource.
            challengeDates.text = context.resources.getString(R.string.challenge_dates, item.fromConverted, item.toConverted)
        }
    }
}
