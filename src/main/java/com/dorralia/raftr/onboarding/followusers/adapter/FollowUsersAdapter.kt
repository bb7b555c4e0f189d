/*
 * Shows suggested people from a list the adapter owns, with each row's button showing the follow
 * state and reporting taps through the callback. updateList appends a page or replaces the whole
 * list. updateUser refreshes a single row once the server answers.
 */
package com.dorralia.raftr.onboarding.followusers.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemUserWithFollowBinding
import com.dorralia.raftr.utils.loadUsingSharp

/** The suggested people; a tap on a row's button reports the row and its user. */
class FollowUsersAdapter(
    private val onFollowClicked: (Int, Profile) -> Unit
) : RecyclerView.Adapter<FollowUsersAdapter.ViewHolder>() {

    private val users = mutableListOf<Profile>()

    fun updateList(newUsers: List<Profile>, clear: Boolean = false) {
        if (clear) users.clear()
        users.addAll(newUsers)
        // Every row is rebound, whether the list was cleared or appended to.
        notifyDataSetChanged()
    }

    /** Replaces the row of the same user with its new follow state. */
    fun updateUser(user: Profile) {
        // The row is found by pk. A user who is not in the list is ignored.
        val index = users.indexOfFirst { it.pk == user.pk }
        if (index >= 0) {
            users[index] = user
            notifyItemChanged(index)
        }
    }

    override fun getItemCount(): Int = users.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemUserWithFollowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]
        with(holder.binding) {
            loadUsingSharp(user.profileImage?.url, userImage, R.dimen.sharp_square_thumbnail_size, root.context)
            userName.text = user.name
            memberFollowButton.setText(if (user.isFollowing) R.string.following else R.string.follow)
            // The position is read at tap time, so it stays correct after inserts; it can be
            // NO_POSITION if the row was just removed. The user is the one from the last bind, and
            // updateUser's rebind refreshes it.
            memberFollowButton.setOnClickListener { onFollowClicked(holder.bindingAdapterPosition, user) }
        }
    }

    class ViewHolder(val binding: ItemUserWithFollowBinding) : RecyclerView.ViewHolder(binding.root)
}
