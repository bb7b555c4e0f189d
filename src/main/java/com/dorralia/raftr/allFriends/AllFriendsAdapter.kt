/*
 * Keeps a list of profiles filled by updateList and binds each one to a row with a picture, a name
 * and a follow button. A tap on the button calls the follow or unfollow callback, chosen from the
 * profile's current flag. It then flips that flag on the shared Profile object and rebinds the
 * row, so the label changes before any reply arrives.
 */
package com.dorralia.raftr.allFriends

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemUserWithFollowBinding
import com.dorralia.raftr.utils.loadUsingSharp

/** People with a follow button (hidden on the user's own row); the button flips at once. */
class AllFriendsAdapter(
    private val ownProfile: Profile,
    private val onFollowClick: (Profile) -> Unit,
    private val onUnFollowClick: (Profile) -> Unit,
    private val onUserClick: (Profile) -> Unit
) : RecyclerView.Adapter<AllFriendsAdapter.Holder>() {

    private val profiles = mutableListOf<Profile>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemUserWithFollowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val profile = profiles[position]
        with(holder.binding) {
            loadUsingSharp(profile.profileImage?.url, userImage, R.dimen.sharp_square_thumbnail_size, root.context)
            userName.text = profile.name
            // Compared by pk; the viewer's own row shows no button.
            memberFollowButton.isVisible = ownProfile.pk != profile.pk
            memberFollowButton.setText(if (profile.isFollowing) R.string.following else R.string.follow)
            memberFollowButton.setOnClickListener {
                // The callback is picked before the flag flips, so a profile shown as following
                // gets onUnFollowClick.
                if (profile.isFollowing) onUnFollowClick(profile) else onFollowClick(profile)
                profile.isFollowing = !profile.isFollowing
                // The position is read at tap time, since the row may have moved after it was
                // bound.
                notifyItemChanged(holder.bindingAdapterPosition)
            }
            root.setOnClickListener { onUserClick(profile) }
        }
    }

    override fun getItemCount() = profiles.size

    fun updateList(items: List<Profile>, clear: Boolean) {
        // With clear false, the items are appended after the current ones.
        if (clear) profiles.clear()
        profiles.addAll(items)
        notifyDataSetChanged()
    }

    class Holder(val binding: ItemUserWithFollowBinding) : RecyclerView.ViewHolder(binding.root)
}
