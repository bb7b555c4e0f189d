/*
 * Holds badges still in progress and binds each one's image, name, description and progress value
 * into a row. updateList either replaces the list or appends a page.
 */
package com.dorralia.raftr.profile.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.badges.isolated.earnedBadges.loadBadgeImage
import com.dorralia.raftr.databinding.ItemInProgressBadgeBinding
import com.dorralia.raftr.profile.Badge

/** Badges the user is working towards, each with its progress. */
class InProgressBadgesAdapter : RecyclerView.Adapter<InProgressBadgesAdapter.ViewHolder>() {

    private val list = arrayListOf<Badge>()

    class ViewHolder(val binding: ItemInProgressBadgeBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemInProgressBadgeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val badge = list[position]
        holder.binding.image.loadBadgeImage(badge)
        holder.binding.name.text = badge.name
        holder.binding.description.text = badge.description
        // Badge.progress defaults to 0, so a badge sent without progress shows an empty bar.
        holder.binding.progress.progress = badge.progress
    }

    override fun getItemCount() = list.size

    /** Replaces the list with [clearList], otherwise appends to it. */
    fun updateList(items: List<Badge>, clearList: Boolean = false) {
        // start is taken after the optional clear, so appending 2 badges to 4 announces an insert
        // at positions 4 and 5. A replace redraws everything with notifyDataSetChanged.
        if (clearList) list.clear()
        val start = list.size
        list.addAll(items)
        if (clearList) notifyDataSetChanged() else notifyItemRangeInserted(start, items.size)
    }
}
