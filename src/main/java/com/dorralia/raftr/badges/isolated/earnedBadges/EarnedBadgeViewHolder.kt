/*
 * Binds one earned badge to its row, showing its image, name and description. In user mode it
 * hides the visibility switch, its label and the share button. Otherwise the switch shows whether
 * the badge appears on the profile, and toggling it calls the visibility callback. The share
 * button passes the badge to the export callback.
 */
package com.dorralia.raftr.badges.isolated.earnedBadges

import android.graphics.Color
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.ItemEarnedBadgeBinding
import com.dorralia.raftr.profile.Badge
import com.dorralia.raftr.utils.ColorHelper

class EarnedBadgeViewHolder(
    val binding: ItemEarnedBadgeBinding,
    private val userMode: Boolean,
    val callbackVisibilitySwitch: (enableMode: Boolean, id: String) -> Unit,
    val callbackExportBadge: (badge: Badge) -> Unit
) : EarnedBadgesAdapter.BaseViewHolder<Badge>(binding.root) {

    /**
     * The fill colour is set once for each holder, not again each time the holder is bound.
     */
    init {
        binding.image.setFillColor(Color.parseColor(ColorHelper.getBackgroundColor()))
    }

    override fun bind(item: Badge) {
        binding.image.loadBadgeImage(item)
        binding.name.text = item.name
        binding.description.text = item.description
        if (userMode) {
            binding.profileVisibility.visibility = View.GONE
            binding.profileVisibilitySwitch.visibility = View.GONE
            binding.share.visibility = View.GONE
        } else {
            // The old listener is removed first because a recycled view still holds the previous
            // item's listener. Without this, setting isChecked would report a change for the wrong
            // badge id.
            binding.profileVisibilitySwitch.setOnCheckedChangeListener(null)
            // A null hidden value counts as shown.
            binding.profileVisibilitySwitch.isChecked = item.hidden != true
            binding.profileVisibility.text = getVisibilityText(item.hidden != true)
            binding.profileVisibilitySwitch.setOnCheckedChangeListener { _, isChecked ->
                binding.profileVisibility.text = getVisibilityText(isChecked)
                // The callback receives the opposite of the switch state. Unchecking the switch
                // hides the badge and calls the callback with (true, id).
                callbackVisibilitySwitch(!isChecked, item.id)
            }
            // The share button only appears when allowLinkedInExport is exactly true. A null value
            // hides it.
            binding.share.visibility = if (item.allowLinkedInExport == true) View.VISIBLE else View.GONE
            binding.share.setOnClickListener {
                callbackExportBadge(item)
            }
        }
    }

    private fun getVisibilityText(isChecked: Boolean): String {
        return if (isChecked) binding.root.context.getString(R.string.shown_on_profile)
        else binding.root.context.getString(R.string.hidden_on_profile)
    }
}
