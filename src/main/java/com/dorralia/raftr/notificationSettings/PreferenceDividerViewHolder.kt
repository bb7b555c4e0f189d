package com.dorralia.raftr.notificationSettings

import com.dorralia.raftr.databinding.ItemPreferenceDividerBinding

/** The line between two groups of preferences; it shows no data. */
class PreferenceDividerViewHolder(
    val binding: ItemPreferenceDividerBinding
) : PreferencesAdapter.BaseViewHolder<String>(binding.root) {

    override fun bind(item: String) {}
}
