/*
 * A RecyclerView adapter that shows a list of earned badges with a single row type. Each row
 * holder receives the adapter's userMode and both callbacks when it is created. updateList either
 * replaces the list or appends to it. BaseViewHolder gives the adapter one bind(item) call that
 * works for every holder type.
 */
package com.dorralia.raftr.badges.isolated.earnedBadges

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.ItemEarnedBadgeBinding
import com.dorralia.raftr.profile.Badge

class EarnedBadgesAdapter(
    private val callbackVisibilitySwitch: (enableValue: Boolean, id: String) -> Unit,
    private val callbackExportBadge: (badge: Badge) -> Unit
) : RecyclerView.Adapter<EarnedBadgesAdapter.BaseViewHolder<*>>() {

    companion object {
        private const val TYPE_BADGE = 0
    }

    /**
     * This is only read in onCreateViewHolder. Changing it later does not affect holders that
     * already exist, so set it before rows are created.
     */
    var userMode = false
    private var list = ArrayList<Badge>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        val layoutInflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            TYPE_BADGE -> EarnedBadgeViewHolder(
                ItemEarnedBadgeBinding.inflate(layoutInflater, parent, false),
                userMode,
                callbackVisibilitySwitch,
                callbackExportBadge
            )

            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        val data = list[position]

        when (holder) {
            is EarnedBadgeViewHolder -> holder.bind(data)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Replacing the list redraws everything. Appending only announces the new range. For example,
     * adding 5 badges to a list of 10 calls notifyItemRangeInserted(10, 5).
     */
    fun updateList(newList: List<Badge>, clearList: Boolean = false) {
        if (clearList) {
            list.clear()
        }
        // This is read after any clear, so a full replace starts at position 0.
        val oldPosition = list.size
        list.addAll(newList)
        if (clearList) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(oldPosition, newList.size)
        }
    }

    /**
     * Every position returns TYPE_BADGE, so the exception branch in onCreateViewHolder is never
     * reached from this adapter.
     */
    override fun getItemViewType(position: Int): Int {
        return TYPE_BADGE
    }

    abstract class BaseViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: T)
    }
}
