/*
 * Binds one Profile into a list row with its image, name and a follow button whose label and
 * colors follow the item's following flag. The adapter supplies the viewer's own profile and a
 * callback. Tapping the button reports the requested state and the row position through that
 * callback, then flips the flag on the item.
 */
package com.dorralia.raftr.reactionsdialog

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemUserWithFollowBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.loadUsingSharp

class UserWithFollowViewHolder(
    val ownProfile: Profile,
    val clickCallback: (Profile, Boolean, Int) -> Unit,
    val binding: ItemUserWithFollowBinding
) : UsersWithFollowAdapter.BaseViewHolder<Profile>(binding.root) {
    override fun bind(item: Profile) {
        val context = binding.root.context
        item.profileImage.url.loadUsingSharp(
            binding.userImage,
            R.dimen.sharp_square_thumbnail_size,
            context
        )

        binding.userName.text = item.name

        // Hides the button on the viewer's own row, matched by pk, so no one is offered to follow
        // themselves.
        binding.memberFollowButton.isVisible = (ownProfile.pk != item.pk)

        if (item.following) {
            binding.memberFollowButton.setText(R.string.following)
            binding.memberFollowButton.setBackgroundResource(R.drawable.following_button_background)
            binding.memberFollowButton.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
            // Runs after the white text color is set, so whatever this call applies is the color
            // the button ends up with.
            ThemeUtils.setTextColor(binding.memberFollowButton, ColorHelper.getBackgroundColor())
        } else {
            binding.memberFollowButton.setText(R.string.follow)
            val drawable = ContextCompat.getDrawable(
                context,
                R.drawable.following_button_background
            )
            ThemeUtils.tintResource(drawable, ColorHelper.getPrimaryColor())
            binding.memberFollowButton.background = drawable
            binding.memberFollowButton.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
        }
        binding.memberFollowButton.setOnClickListener {
            // Passes the target state, not the current one: with following false, the callback
            // gets true and the layoutPosition, and the flag then becomes true. The button's label
            // changes only when the row is bound again.
            clickCallback.invoke(item, !item.following, layoutPosition)
            item.following = !item.following
        }
    }
}
