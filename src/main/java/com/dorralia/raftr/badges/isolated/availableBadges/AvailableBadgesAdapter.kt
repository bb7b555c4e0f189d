/*
 * Shows Badge items in a RecyclerView that has a single row type. The adapter keeps its own list,
 * which updateList either extends or replaces. getItemViewType always reports MY_BADGE,
 * onCreateViewHolder inflates an AvailableBadgeViewHolder for it, and onBindViewHolder binds the
 * badge at that position.
 */
package com.dorralia.raftr.badges.isolated.availableBadges

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.ItemAvailableBadgeBinding
import com.dorralia.raftr.profile.Badge

class AvailableBadgesAdapter : RecyclerView.Adapter<AvailableBadgesAdapter.BaseViewHolder<*>>() {

    private val list = arrayListOf<Badge>()

    companion object {
        private const val MY_BADGE = 0
    }

    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)

    }

    /**
     * Any view type other than MY_BADGE throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when(viewType) {
            MY_BADGE -> {
                val binding = ItemAvailableBadgeBinding
                    .inflate(LayoutInflater.from(parent.context), parent, false)
                AvailableBadgeViewHolder(binding)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        val item = list[position]
        // A holder of another type is left unbound.
        when (holder) {
            is AvailableBadgeViewHolder -> {
                holder.bind(item)
            }
        }
    }

    override fun getItemCount() = list.size

    override fun getItemViewType(position: Int): Int {
        return MY_BADGE
    }

    /**
     * With 3 items and 2 appended, startIndex is 3 and the insert of range (3, 2) is notified.
     * With clearList true, the list is replaced and fully refreshed.
     */
    fun updateList(items: List<Badge>, clearList: Boolean = false) {
        if (clearList) list.clear()
        val startIndex = list.size
        list.addAll(items)

        if (clearList) notifyDataSetChanged()
        else notifyItemRangeInserted(startIndex, items.size)
    }

}
