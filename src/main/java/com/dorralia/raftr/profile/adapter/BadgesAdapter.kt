/*
 * Holds earned badges and binds each one's image and name into a row. updateList either replaces
 * the whole list or appends a page to it.
 */
package com.dorralia.raftr.profile.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.badges.isolated.earnedBadges.loadBadgeImage
import com.dorralia.raftr.databinding.ItemBadgeBinding
import com.dorralia.raftr.profile.Badge

/** The earned badges row of a profile header. */
class BadgesAdapter : RecyclerView.Adapter<BadgesAdapter.ViewHolder>() {

    private val list = arrayListOf<Badge>()

    class ViewHolder(val binding: ItemBadgeBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemBadgeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val badge = list[position]
        holder.binding.image.loadBadgeImage(badge)
        holder.binding.name.text = badge.name
    }

    override fun getItemCount() = list.size

    /** Replaces the list with [clearList], otherwise appends to it. */
    fun updateList(items: List<Badge>, clearList: Boolean = false) {
        // start is read after any clear, so an append is announced at the old end: with 5 rows and
        // 3 new badges, rows 5 to 7 are inserted. A replace calls notifyDataSetChanged because the
        // old and new sizes may differ.
        if (clearList) list.clear()
        val start = list.size
        list.addAll(items)
        if (clearList) notifyDataSetChanged() else notifyItemRangeInserted(start, items.size)
    }
}
