/*
 * Shows achievements in a single-type list. Each row shows the title, a remote icon loaded with
 * Glide and a label that appears only for new items. The context and inflater are taken from the
 * first parent in onCreateViewHolder and then reused when binding.
 */
package com.rallelio.workout.ui.challenges

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.bumptech.glide.Glide
import com.google.android.material.textview.MaterialTextView
import com.rallelio.workout.R
import com.rallelio.workout.network.response.Achievement
import com.rallelio.workout.utils.ui.RecyclerArrayAdapter

class TopAchievementsAdapter : RecyclerArrayAdapter<Achievement, ViewHolder>() {
    lateinit var context: Context
    lateinit var layoutInflater: LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (!::context.isInitialized) context = parent.context
        if (!::layoutInflater.isInitialized) layoutInflater = LayoutInflater.from(context)

        val view = layoutInflater.inflate(R.layout.achievement_list_item, parent, false)
        return AchievementsVH(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        (holder as? AchievementsVH)?.bindItem(context, item)
    }

    inner class AchievementsVH(view: View) : ViewHolder(view) {
        private val newLabel: MaterialTextView = view.findViewById(R.id.newLabel)
        private val iconView: AppCompatImageView = view.findViewById(R.id.iconView)
        private val titleAchievements: MaterialTextView = view.findViewById(R.id.titleAchievements)

        fun bindItem(context: Context, item: Achievement) {
            titleAchievements.text = item.title

            item.icon?.let(Uri::parse)
            // When the icon is null or empty, the image is cleared so that a recycled row does not
            // keep the previous achievement's icon.
            if (!item.icon.isNullOrEmpty()) {
                // Glide.with can throw, for example for a destroyed activity context. Catching
                // every Throwable lets the title and label still bind.
                try {
                    Glide.with(context).load(item.icon).into(iconView)
                } catch (e: Throwable) {
                    // Image loading failures are ignored
                }
            } else {
                iconView.setImageDrawable(null)
            }

            // GONE, not INVISIBLE, so the label takes no space on rows that are not new.
            newLabel.visibility = if (item.isNew) View.VISIBLE else View.GONE
        }
    }
}
