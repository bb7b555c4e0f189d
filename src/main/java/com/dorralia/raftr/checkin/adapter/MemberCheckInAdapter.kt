/*
 * Shows profiles in a RecyclerView, with an optional scan row at position 0 that exists only when
 * callbackScanCodeClick is given. Member rows come from the private list, and a row's checkbox is
 * checked when a profile with the same pk is in selected. updateList either replaces the list and
 * redraws everything, or appends to the end and reports the inserted range. Clicks go to the two
 * callbacks given to the constructor.
 */
package com.dorralia.raftr.checkin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemCheckInMemberBinding
import com.dorralia.raftr.databinding.ItemCheckInScanBinding

class MemberCheckInAdapter(
    val callbackClick: (Profile) -> Unit,
    val callbackScanCodeClick: (() -> Unit)? = null
) : RecyclerView.Adapter<MemberCheckInAdapter.BaseViewHolder<*>>() {

    /**
     * bind gets the item and whether it is selected; selected defaults to false.
     */
    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T, selected: Boolean = false)
    }
    /**
     * Rows are matched by pk, not by instance, so an equal-pk copy still shows as checked; changes
     * appear only after the rows rebind.
     */
    var selected = arrayListOf<Profile>()
    private var list = arrayListOf<Profile>()

    override fun getItemViewType(position: Int): Int {
        // The scan type is chosen only for position 0 and only when a scan callback exists; every
        // other position is a member row.
        return if (callbackScanCodeClick != null && position == 0) {
            TYPE_SCAN
        } else {
            TYPE_PENDING_CHECK_OUT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            TYPE_PENDING_CHECK_OUT -> {
                val binding = ItemCheckInMemberBinding.inflate(LayoutInflater.from(parent.context),
                        parent, false)
                MemberCheckInViewHolder(callbackClick, binding)
            }
            TYPE_SCAN -> {
                val binding = ItemCheckInScanBinding.inflate(LayoutInflater.from(parent.context),
                        parent, false)
                // The !! cannot fail here, since TYPE_SCAN is returned only when
                // callbackScanCodeClick is non-null.
                MemberCheckInScanViewHolder(callbackScanCodeClick!!, binding)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        if (holder is MemberCheckInViewHolder) {
            // The scan item occupies the first position when present
            val adapterPosition = if (callbackScanCodeClick != null) position - 1 else position
            val item = list[adapterPosition]
            val selected = selected.firstOrNull { it.pk == item.pk }
            holder.bind(item, selected != null)
        }
    }

    /**
     * The scan row adds one to the count, so an empty list with a scan callback still shows a
     * single row.
     */
    override fun getItemCount() = if (callbackScanCodeClick != null) list.size + 1 else list.size

    fun updateList(items: List<Profile>, clearList: Boolean = false) {
        if (clearList) {
            list.clear()
        }
        // oldSize is read after any clear and before the add, so it is where the new items begin
        // in list.
        val oldSize = list.size
        list.addAll(items)
        if (clearList) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(oldSize, items.size)
        }
    }

    companion object {
        private const val TYPE_PENDING_CHECK_OUT = 0
        private const val TYPE_SCAN = 1
    }
}
