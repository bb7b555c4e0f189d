/*
 * Binds one member row: image, name, a checkbox set from the selected flag, and a check-in
 * description shown only when checkInMethod is non-null. A click flips the checkbox on screen and
 * passes the profile to callbackClick. This holder does not change the adapter's selected list.
 */
package com.dorralia.raftr.checkin.adapter

import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemCheckInMemberBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.loadUsingSharp

class MemberCheckInViewHolder(val callbackClick: (Profile) -> Unit,
                                            val binding: ItemCheckInMemberBinding)
    : MemberCheckInAdapter.BaseViewHolder<Profile>(binding.root) {
    init {
        ThemeUtils.setCompoundButtonTint(binding.checkbox, ColorHelper.primaryColor)
    }

    override fun bind(item: Profile, selected: Boolean) {
        loadUsingSharp(
            item.profileImage.url,
            binding.userImage,
            R.dimen.sharp_square_thumbnail_size,
            binding.root.context
        )
        binding.userName.text = item.name
        binding.checkbox.isChecked = selected
        // A null checkInMethod hides the description with GONE, so a recycled row does not keep
        // text from an earlier profile.
        item.checkInMethod?.let {
            binding.checkInDescription.visibility = View.VISIBLE
            binding.checkInDescription.text = ViewUtils.getEventCheckedInMethodLabel(
                binding.root.context,
                item
            )
        } ?: run {
            binding.checkInDescription.visibility = View.GONE
        }
        // The listener is set again on each bind so that a recycled holder reports the profile it
        // currently shows.
        binding.root.setOnClickListener {
            // The checkbox is flipped at once, without waiting for a rebind from the adapter.
            binding.checkbox.isChecked = !binding.checkbox.isChecked
            callbackClick(item)
        }
    }
}
