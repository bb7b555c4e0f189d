/*
 * Binds one Profile row: it loads the profile image at a fixed square size, shows the name, checks
 * the select button when the pk equals the selected profile's pk, and sends the row's profile to
 * the callback on tap.
 */
package com.dorralia.raftr.composer.postas

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemPostAsBinding
import com.dorralia.raftr.utils.loadUsingSharp

class PostAsViewHolder(
    val globalCreateCallback: (profile: Profile) -> Unit,
    val binding: ItemPostAsBinding,
) : PostAsAdapter.BaseViewHolder<Profile>(binding.root) {
    override fun bind(item: Profile, selected: Profile) {
        val context = binding.root.context
        loadUsingSharp(item.profileImage.url, binding.userImage, R.dimen.sharp_square_profile_size, context)
        binding.userName.text = item.name
        binding.selectButton.isChecked = item.pk == selected.pk
        binding.root.setOnClickListener {
            globalCreateCallback(item)
        }
    }
}
