/*
 * Shows profiles in the profile-row layout with only picture and name visible, and posts the
 * tapped profile on the bus. The list is copied on creation and only grows, through addUsers,
 * which announces just the new range.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemProfileRowBinding
import com.dorralia.raftr.events.editfield.TagUserEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/** People matching a mention being typed; a tap posts TagUserEvent so the text tags them. */
class TagProfilesAdapter(
    private val context: Context?,
    users: List<Profile>,
) : RecyclerView.Adapter<TagProfilesAdapter.ProfileViewHolder>() {
    private val users = users.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ProfileViewHolder(ItemProfileRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        val user = users[position]
        with(holder.binding) {
            loadUsingSharp(user.profileImage?.url, userImage, R.dimen.sharp_square_thumbnail_size, context)
            userName.text = user.name
            // The layout also holds a subtitle, two buttons and a check box. Each is hidden on
            // every bind so that only the picture and name show.
            userSubtitle.visibility = View.GONE
            actionButton.visibility = View.GONE
            secondaryButton.visibility = View.GONE
            checkbox.visibility = View.GONE
            root.setOnClickListener { BusProvider.getInstance().post(TagUserEvent(user)) }
        }
    }

    override fun getItemCount() = users.size

    fun addUsers(more: List<Profile>) {
        val start = users.size
        users.addAll(more)
        // With 5 users and 3 more, positions 5 to 7 are inserted; an empty list inserts nothing.
        notifyItemRangeInserted(start, more.size)
    }

    class ProfileViewHolder(val binding: ItemProfileRowBinding) : RecyclerView.ViewHolder(binding.root)
}
