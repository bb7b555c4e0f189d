package com.dorralia.raftr.notificationSettings

import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.databinding.ItemPreferenceSelectorBinding

/** A preference with a choice of options; the chosen option's label is shown, a tap opens the choice. */
class PreferenceSelectorViewHolder(
    val clickCallback: (NotificationsPreference) -> Unit,
    val binding: ItemPreferenceSelectorBinding
) : PreferencesAdapter.BaseViewHolder<NotificationsPreference>(binding.root) {

    override fun bind(item: NotificationsPreference) {
        binding.apply {
            bindPreferenceRow(item, name, description, image)
            value.text = item.getDigestLabel(root.context)
        }
        binding.root.setOnClickListener { clickCallback(item) }
    }
}
