/*
 * Shows a user's rafts as a RecyclerView list, with one row per raft holding its image, name and a
 * status line. Tapping a row posts a bus event carrying that raft's pk. The adapter keeps the
 * caller's mutable list itself, so add() grows that same list and then reports only the inserted
 * range.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.databinding.ItemUserRaftBinding
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.loadUsingSharp

class UserRaftsAdapter(
    private val context: Context,
    private val rafts: MutableList<Raft>
    ) : RecyclerView.Adapter<UserRaftsAdapter.UserRaftViewHolder>() {
    // -------------------------------------------------------------------------------------------
    // Adapter override methods
    // -------------------------------------------------------------------------------------------
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserRaftViewHolder =
        UserRaftViewHolder(ItemUserRaftBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: UserRaftViewHolder, position: Int) {
        // position indexes the held list directly, so the list must never change without a
        // matching notify call.
        val raft = rafts[position]

        loadUsingSharp(EntityUtils.getRaftImageUrl(raft), holder.binding.raftImage, R.dimen.sharp_square_profile_size, context)
        holder.binding.raftName.text = raft.name

        // The listener is replaced on every bind, so a recycled row always posts the pk of the
        // raft it shows now.
        holder.binding.raftContainer.setOnClickListener {
            // Open raft
            BusProvider.getInstance().post(OnRaftClicked(raft.pk))
        }

        when {
            // Restricted is checked first, so a raft that is both restricted and frozen shows only
            // the restricted text and icon.
            raft.isRestricted -> {
                holder.binding.raftMembers.setText(R.string.restricted_by_admin)
                // Zero for the other three positions sets no drawable there, which also clears any
                // icon left from a recycled row.
                holder.binding.raftMembers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_solid, 0, 0, 0)
            }
            raft.isFrozen -> {
                holder.binding.raftMembers.setText(R.string.frozen_by_admin)
                holder.binding.raftMembers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_freeze_solid, 0, 0, 0)
            }
            else -> {
                // followersCount both picks the plural form and fills in the number; in English, 1
                // selects the one form and 5 the other form.
                holder.binding.raftMembers.text = context.resources.getQuantityString(R.plurals.members_count, raft.followersCount, raft.followersCount)
                holder.binding.raftMembers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_members_solid, 0, 0, 0)
            }
        }
    }

    override fun getItemCount() = rafts.size

    fun add(newRafts: List<Raft>?) {
        // This is read before addAll, so it is the first new index: with 3 rafts held and 2 added,
        // rows 3 and 4 are reported as inserted.
        val previousSize = rafts.size

        // A null list throws NullPointerException before anything is added. An empty list adds
        // nothing and reports an empty insertion.
        rafts.addAll(newRafts!!)
        notifyItemRangeInserted(previousSize, newRafts.size)
    }

    // -------------------------------------------------------------------------------------------
    // View holder
    // -------------------------------------------------------------------------------------------
    class UserRaftViewHolder(val binding: ItemUserRaftBinding) : RecyclerView.ViewHolder(binding.root)
}
