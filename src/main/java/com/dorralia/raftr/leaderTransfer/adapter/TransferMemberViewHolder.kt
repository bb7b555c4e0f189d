/*
 * Fills one profile row with the name, a rank badge, the profile image, a click listener and the
 * checked state of transferButton. The badge is shown only for a co-leader rank.
 */
package com.dorralia.raftr.leaderTransfer.adapter

import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.databinding.TransferMemberItemBinding
import com.dorralia.raftr.utils.StatusChoices
import com.dorralia.raftr.utils.loadUsingSharp

class TransferMemberViewHolder(
    val clickCallback: (Int, Profile) -> Unit,
    val binding: TransferMemberItemBinding
) : TransferMemberAdapter.BaseViewHolder<Profile>(binding.root) {

  override fun bind(item: Profile, isSelected: Boolean) {
    binding.name.text = item.name
    binding.rank.visibility = View.GONE
    // The chatRank check runs after this one, so when both ranks are set, chatRank decides the
    // badge.
    if (item.raftRank != null) {
      binding.rank.visibility =
          if (item.raftRank == Raft.UserRank.CO_LEADER) View.VISIBLE else View.GONE
    }
    if (item.chatRank != null) {
      binding.rank.visibility =
          if (item.chatRank == StatusChoices.CO_LEADER) View.VISIBLE else View.GONE
    }

    loadUsingSharp(
        item.profileImage.url,
        binding.profileImage,
        R.dimen.sharp_square_profile_size,
        binding.root.context)
    // bindingAdapterPosition is read when the click happens, so it reflects the row's position at
    // that moment.
    binding.root.setOnClickListener { clickCallback.invoke(bindingAdapterPosition, item) }
    binding.transferButton.isChecked = isSelected
  }
}
