/*
 * Lists members as follow rows and holds the row binder that FollowProfilesAdapter also uses. When
 * admins is true, every row gets the admin string as its subtitle; otherwise no row has a
 * subtitle. The binder reads and flips the profile's own following flag, so the row, and any later
 * rebind of it, shows the new state without waiting for the posted event to be handled.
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
import com.dorralia.raftr.events.MemberFollow
import com.dorralia.raftr.events.MemberUnfollow
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * Members with a follow button each (the [admins] list marks them as admins). A tap opens the
 * profile; the button follows or unfollows the member.
 */
class MembersFollowAdapter(
    private val context: Context,
    members: List<Profile>,
    private val admins: Boolean,
) : RecyclerView.Adapter<MembersFollowAdapter.MemberViewHolder>() {
    private val members = members.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MemberViewHolder(ItemProfileRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        bindFollowRow(holder.binding, members[position], context, if (admins) context.getString(R.string.admin) else null)
    }

    override fun getItemCount() = members.size

    fun add(more: List<Profile>) {
        val start = members.size
        members.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    class MemberViewHolder(val binding: ItemProfileRowBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * The binder's defaults show the button and run nothing extra on open, which is how this
     * adapter binds its own rows.
     */
    companion object {
        /**
         * A profile row with a follow button: tapping the row opens the profile, the button
         * follows or unfollows and shows the new state at once.
         */
        internal fun bindFollowRow(
            binding: ItemProfileRowBinding,
            profile: Profile,
            context: Context?,
            subtitle: String?,
            showFollow: Boolean = true,
            onOpen: () -> Unit = {},
        ) {
            // context may be null, since FollowProfilesAdapter takes a nullable one and passes it
            // through.
            loadUsingSharp(profile.profileImage?.url, binding.userImage, R.dimen.sharp_square_profile_size, context)
            binding.userName.text = profile.name
            binding.userSubtitle.visibility = if (subtitle == null) View.GONE else View.VISIBLE
            binding.userSubtitle.text = subtitle
            binding.secondaryButton.visibility = View.GONE
            binding.checkbox.visibility = View.GONE
            binding.actionButton.visibility = if (showFollow) View.VISIBLE else View.GONE
            binding.actionButton.setText(if (profile.isFollowing) R.string.following else R.string.follow)
            binding.actionButton.setOnClickListener {
                val userId = profile.pk.toString()
                // The event follows the state before the tap: a followed member gets
                // MemberUnfollow, anyone else gets MemberFollow with the profile's analytics id.
                if (profile.isFollowing) {
                    BusProvider.getInstance().post(MemberUnfollow(userId))
                } else {
                    BusProvider.getInstance().post(MemberFollow(userId, profile.analyticsId))
                }
                // The Profile object itself changes, so the label set next and any rebind of this
                // row show the new state at once.
                profile.setFollowing(!profile.isFollowing)
                binding.actionButton.setText(if (profile.isFollowing) R.string.following else R.string.follow)
            }
            binding.root.setOnClickListener {
                BusProvider.getInstance().post(ProfileClicked(profile.pk, profile.name, profile.profileImage?.url))
                // Runs after ProfileClicked is posted; FollowProfilesAdapter passes its dismiss
                // callback here.
                onOpen()
            }
        }
    }
}
