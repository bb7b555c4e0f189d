/*
 * Shows a list of member profiles and turns a tap on a row into two bus events: one to open that
 * profile, one to close the sheet holding the list. Nulls are dropped from the starting list and
 * from each page passed to add, so every position indexes a non-null Profile. The arrow flag is
 * shared by all rows and read only at bind time.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.events.DismissSelectMemberDialogEvent
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * Members to pick from; a tap opens the member's profile and closes the members sheet. Each row
 * shows a forward arrow unless [setHideArrow] turned it off.
 */
class SelectMemberAdapter(
    private val context: Context?,
    members: List<Profile?>?,
) : RecyclerView.Adapter<SelectMemberAdapter.MemberViewHolder>() {
    /**
     * The adapter keeps its own copy, so appending pages never touches the caller's list.
     */
    private val members = members.orEmpty().filterNotNull().toMutableList()
    private var hideArrow = false

    fun setHideArrow(hide: Boolean) {
        hideArrow = hide
        // Every row must rebind, because each reads the flag only in onBindViewHolder.
        notifyDataSetChanged()
    }

    fun add(more: List<Profile?>?) {
        val fresh = more.orEmpty().filterNotNull()
        val start = members.size
        members.addAll(fresh)
        // Only the appended range is announced: with three rows and a page holding two non-null
        // members, positions 3 and 4 are inserted. A page that is null or all nulls inserts
        // nothing.
        notifyItemRangeInserted(start, fresh.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MemberViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val member = members[position]
        with(holder.binding) {
            loadUsingSharp(member.profileImage?.url, icon, R.dimen.sharp_square_thumbnail_size, context)
            title.text = member.name
            subtitle.visibility = View.GONE
            checkbox.visibility = View.GONE
            actionIcon.visibility = if (hideArrow) View.GONE else View.VISIBLE
            actionIcon.setImageResource(R.drawable.ic_chevron_forward)
            root.setOnClickListener {
                // The profile event is posted before the dismiss event, on the same bus.
                BusProvider.getInstance().post(ProfileClicked(member.pk, member.name, member.profileImage?.url))
                BusProvider.getInstance().post(DismissSelectMemberDialogEvent())
            }
        }
    }

    override fun getItemCount() = members.size

    class MemberViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
