/*
 * Holds its own list of member profiles, shown as pictures, and only grows it through addMembers.
 * Tapping a picture posts a ProfileClicked event on the shared bus rather than calling back.
 * Whoever listens on the bus then opens the profile.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemProfilePictureBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/** A channel's members as a row of pictures; a tap opens the member's profile. */
class ChannelMemberCompactAdapter(private val context: Context) :
    RecyclerView.Adapter<ChannelMemberCompactAdapter.MemberViewHolder>() {
    private val members = mutableListOf<Profile>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MemberViewHolder(ItemProfilePictureBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val member = members[position]
        loadUsingSharp(member.profileImage?.url, holder.binding.profilePicture, R.dimen.sharp_square_thumbnail_size, context)
        holder.binding.root.setOnClickListener {
            BusProvider.getInstance().post(ProfileClicked(member.pk, member.name, member.profileImage?.url))
        }
    }

    override fun getItemCount() = members.size

    /** Appends the members not shown yet. */
    fun addMembers(more: List<Profile>) {
        val start = members.size
        // Checks each new pk against the list as it was before this call. With pks 1 and 2 shown,
        // adding 2 and 3 inserts only 3, at position 2. Two profiles with the same pk in one batch
        // are both kept.
        members.addAll(more.filter { new -> members.none { it.pk == new.pk } })
        // The count is taken from how much the list grew, not from the batch size, because
        // filtered-out profiles were never added.
        notifyItemRangeInserted(start, members.size - start)
    }

    class MemberViewHolder(val binding: ItemProfilePictureBinding) : RecyclerView.ViewHolder(binding.root)
}
