/*
 * Shows the scan entry row, which opens scanning rather than showing a profile. init tints the
 * icon background with the primary color once and routes every click to callbackClick, so bind is
 * left empty.
 */
package com.dorralia.raftr.checkin.adapter

import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemCheckInScanBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class MemberCheckInScanViewHolder(val callbackClick: () -> Unit,
                                  val binding: ItemCheckInScanBinding)
    : MemberCheckInAdapter.BaseViewHolder<Profile>(binding.root) {
    init {
        ThemeUtils.setBackgroundTintListColor(binding.userImage, ColorHelper.primaryColor)
        binding.root.setOnClickListener { callbackClick() }
    }

    override fun bind(item: Profile, selected: Boolean) {
    }
}
