/*
 * Turns a list of Achievement items into RecyclerView rows that all use one layout.
 * onCreateViewHolder stores the first parent's context and an inflater, and onBindViewHolder
 * passes that stored context to each holder. bindItem sets or clears every view it touches in both
 * branches, so a recycled row keeps nothing from its previous item.
 */
package com.rallelio.workout.ui.achievements

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.textview.MaterialTextView
import com.rallelio.workout.R
import com.rallelio.workout.network.response.Achievement
import com.rallelio.workout.utils.ui.RecyclerArrayAdapter

class AchievementsAdapter : RecyclerArrayAdapter<Achievement, RecyclerView.ViewHolder>() {

    /**
     * Set once from the first parent seen in onCreateViewHolder. Reading it before any holder is
     * created throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var layoutInflater: LayoutInflater

    /**
     * The isInitialized checks keep the first context and inflater for later holders, and the
     * inflater is built from that stored context.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (!::context.isInitialized) {
            context = parent.context
        }
        if (!::layoutInflater.isInitialized) {
            layoutInflater = LayoutInflater.from(context)
        }
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = layoutInflater.inflate(R.layout.achievement_full_list_item, parent, false)
        return AchievementsVH(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The item is fetched before the holder type is checked.
        val achievement = getItem(position)
        if (holder is AchievementsVH) {
            holder.bindItem(context, achievement)
        }
    }

    /**
     * Looks up its child views once, when it is created, so each bind only sets values.
     */
    inner class AchievementsVH(view: View) : RecyclerView.ViewHolder(view) {
        private val newLabel: MaterialTextView = view.findViewById(R.id.newLabel)
        private val iconView: AppCompatImageView = view.findViewById(R.id.iconView)
        private val iconChecked: AppCompatImageView = view.findViewById(R.id.iconChecked)
        private val imageLayout: View = view.findViewById(R.id.imageLayout)
        private val titleAchievements: MaterialTextView = view.findViewById(R.id.titleAchievement)
        private val descrAchievement: MaterialTextView = view.findViewById(R.id.descrAchievement)


        fun bindItem(context: Context, achievement: Achievement) {
            titleAchievements.text = achievement.title
            if (!achievement.description.isNullOrEmpty()) {
                descrAchievement.text = achievement.description
            } else {
                // A recycled row does not keep the previous item's description.
                descrAchievement.text = null
            }
            // Owned achievements get the active background, a black tint and a visible check.
            // Others get the inactive background and tint, with the check INVISIBLE so that it
            // still keeps its space.
            if (achievement.userHasIt) {
                imageLayout.setBackgroundResource(R.drawable.achievement_bg_shape)
                iconView.setColorFilter(ContextCompat.getColor(context, R.color.black))
                iconChecked.visibility = View.VISIBLE
            } else {
                imageLayout.setBackgroundResource(R.drawable.achievement_bg_shape_not_active)
                iconView.setColorFilter(ContextCompat.getColor(context, R.color.achievement_not_active_tint))
                iconChecked.visibility = View.INVISIBLE
            }
            // Glide loads the icon into the view. When there is no icon, the drawable is cleared
            // so the row does not show an image from its previous item.
            if (!achievement.icon.isNullOrEmpty()) {
                Glide.with(iconView)
                    .load(achievement.icon)
                    .into(iconView)
            } else {
                iconView.setImageDrawable(null)
            }
            // GONE, unlike the INVISIBLE check above, frees the label's space when the achievement
            // is not new.
            newLabel.visibility = if (achievement.isNew) View.VISIBLE else View.GONE
        }

    }
}
