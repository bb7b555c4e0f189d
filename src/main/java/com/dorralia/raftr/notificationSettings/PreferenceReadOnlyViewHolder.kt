/*
 * Binds a preference row that shows the current value as text and reports a tap to the screen.
 * bindPreferenceRow fills name, description and icon the same way for each row type that calls it.
 * A boolean preference shows on or off; other preferences show their digest label.
 */
package com.dorralia.raftr.notificationSettings

import androidx.core.view.isVisible
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.databinding.ItemPreferenceReadOnlyBinding
import com.dorralia.raftr.utils.loadUsingSharp

/** A preference shown with its current value, without a control to change it in place. */
class PreferenceReadOnlyViewHolder(
    val clickCallback: (NotificationsPreference) -> Unit,
    val binding: ItemPreferenceReadOnlyBinding
) : PreferencesAdapter.BaseViewHolder<NotificationsPreference>(binding.root) {

    override fun bind(item: NotificationsPreference) {
        binding.apply {
            bindPreferenceRow(item, name, description, image)
            // For a boolean preference, value 1 shows on; any other value, 0 included, shows off.
            value.text = if (item.isBooleanPreference) {
                root.context.getString(if (item.value == 1) R.string.preference_on else R.string.preference_off)
            } else item.getDigestLabel(root.context)
        }
        binding.root.setOnClickListener { clickCallback(item) }
    }
}

/** Name, optional description and optional icon, as every preference row shows them. */
internal fun bindPreferenceRow(
    item: NotificationsPreference,
    name: android.widget.TextView,
    description: android.widget.TextView,
    image: android.widget.ImageView
) {
    name.text = item.name
    description.isVisible = !item.description.isNullOrEmpty()
    description.text = item.description
    val url = item.icon?.url
    // With no icon URL, the image is hidden and nothing is loaded; a recycled row therefore keeps
    // no old icon visible.
    image.isVisible = url != null
    if (url != null) loadUsingSharp(url, image, R.dimen.sharp_icon_size, image.context)
}
