/*
 * Shows communities as a single-choice list and exposes the chosen position, which only a row tap
 * can change. A tap redraws just the previous row and the new one, not the whole list.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.utils.loadUsingSharp

/** Communities to choose one from; [selected] is the chosen position (-1 for none). */
class MemberCommunitiesAdapter(
    private val context: Context,
    private val communities: List<Community>,
    selected: Int,
) : RecyclerView.Adapter<MemberCommunitiesAdapter.CommunityViewHolder>() {

    var selected: Int = selected
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CommunityViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: CommunityViewHolder, position: Int) {
        val community = communities[position]
        with(holder.binding) {
            loadUsingSharp(community.logo?.url, icon, R.dimen.sharp_square_thumbnail_size, context)
            title.text = community.displayName ?: community.name
            subtitle.visibility = View.GONE
            actionIcon.visibility = View.GONE
            // The check box cannot be tapped on its own, so its state follows selected and changes
            // only through the row tap.
            checkbox.isClickable = false
            checkbox.isChecked = position == selected
            root.setOnClickListener {
                val previous = selected
                // bindingAdapterPosition is read at tap time because the position bound earlier
                // may be stale by then.
                selected = holder.bindingAdapterPosition
                // With nothing chosen before (-1) there is no old row to redraw; going from 2 to 5
                // redraws rows 2 and 5.
                if (previous >= 0) notifyItemChanged(previous)
                notifyItemChanged(selected)
            }
        }
    }

    override fun getItemCount() = communities.size

    class CommunityViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
