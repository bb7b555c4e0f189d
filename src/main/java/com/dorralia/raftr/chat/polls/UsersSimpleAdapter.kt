/*
 * Shows user profiles by picture and name, hiding the follow button of the shared row layout. A
 * tap on any row except the user's own calls onUserClicked.
 */
package com.dorralia.raftr.chat.polls

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemUserWithFollowBinding
import com.dorralia.raftr.utils.loadUsingSharp

/** Users by picture and name; a tap on anyone but the user themself reports that user. */
class UsersSimpleAdapter(
    private val ownProfile: Profile?,
    private val onUserClicked: (Profile) -> Unit
) : RecyclerView.Adapter<UsersSimpleAdapter.UserViewHolder>() {

    private val users = ArrayList<Profile>()

    /**
     * By default the items are appended; clearList replaces the list, for example for a first
     * page. Every update redraws all rows.
     */
    fun updateList(items: List<Profile>, clearList: Boolean = false) {
        if (clearList) users.clear()
        users.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        UserViewHolder(ItemUserWithFollowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) = holder.bind(users[position])

    override fun getItemCount() = users.size

    inner class UserViewHolder(private val binding: ItemUserWithFollowBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(user: Profile) {
            val context = binding.root.context
            user.profileImage.url.loadUsingSharp(binding.userImage, R.dimen.sharp_square_thumbnail_size, context)
            binding.userName.text = user.name
            binding.memberFollowButton.visibility = View.GONE
            // With a null own profile no row counts as own, so every row is tappable.
            val isOwn = ownProfile != null && ownProfile.pk == user.pk
            // The listener is set or cleared on each bind because a recycled row may have shown a
            // different user before.
            binding.root.setOnClickListener(if (isOwn) null else View.OnClickListener { onUserClicked(user) })
        }
    }
}
