/*
 * Binds one NotificationsPreference into a toggle row. It shows the name, shows the description
 * only when it is non-empty, checks the switch when the value is 1, and either loads the icon URL
 * through loadUsingSharp or hides the image. A tap anywhere on the row hands the item to the
 * callback that PreferencesAdapter passes in.
 */
package com.dorralia.raftr.notificationSettings

import androidx.core.view.isVisible
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.databinding.ItemPreferenceToggleBinding
import com.dorralia.raftr.utils.loadUsingSharp

class PreferenceToggleViewHolder(
    val clickCallback: (NotificationsPreference) -> Unit,
    val binding: ItemPreferenceToggleBinding
) : PreferencesAdapter.BaseViewHolder<NotificationsPreference>(binding.root) {

    override fun bind(item: NotificationsPreference) {

        binding.apply {
            name.text = item.name

            if (item.description?.isNotEmpty() == true) {
                description.isVisible = true
                description.text = item.description
            }
            else
            {
                // Hide when the description is null or empty
                description.isVisible = false
            }

            // Only a value of 1 counts as enabled
            valueSwitch.isChecked = item.value == 1

            // A null icon or null URL falls to the run branch, which hides the image so a recycled
            // row does not keep the previous item's picture.
            item.icon?.url?.also {
                image.apply {
                    this.isVisible = true
                    loadUsingSharp(it, this, R.dimen.sharp_icon_size, root.context)
                }
            } ?: run {
                image.isVisible = false
            }
        }

        // The listener is set again on every bind, so it always reports the item the row currently
        // shows.
        binding.root.setOnClickListener {
            clickCallback(item)
        }

    }

}
