/*
 * Binds one profile picture per position from profiles, loaded at the square thumbnail size, with
 * null image URLs passed on to loadUsingSharp as they are. Assigning a new list redraws the whole
 * row.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemProfilePictureBinding
import com.dorralia.raftr.utils.loadUsingSharp

/** A row of member pictures (overlapped by OverlapDecorator in the raft spotlight). */
class ProfilePictureAdapter(
    private val context: Context,
    profiles: List<Profile>,
) : RecyclerView.Adapter<ProfilePictureAdapter.PictureViewHolder>() {

    /**
     * Assign a new list instead of changing the old one: only the setter notifies, and the list
     * type here is read-only.
     */
    var profiles: List<Profile> = profiles
        set(value) {
            field = value
            // Full refresh, since the new list may differ in length and order from the old one.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PictureViewHolder(ItemProfilePictureBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: PictureViewHolder, position: Int) {
        loadUsingSharp(profiles[position].profileImage?.url, holder.binding.profilePicture, R.dimen.sharp_square_thumbnail_size, context)
    }

    override fun getItemCount() = profiles.size

    class PictureViewHolder(val binding: ItemProfilePictureBinding) : RecyclerView.ViewHolder(binding.root)
}
