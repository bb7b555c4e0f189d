/*
 * Binds one available-badge row, filling its image, name and description from the Badge.
 */
package com.dorralia.raftr.badges.isolated.availableBadges

import com.dorralia.raftr.badges.isolated.earnedBadges.loadBadgeImage
import com.dorralia.raftr.databinding.ItemAvailableBadgeBinding
import com.dorralia.raftr.profile.Badge

/** One badge the user can still earn. */
class AvailableBadgeViewHolder(
    val binding: ItemAvailableBadgeBinding
) : AvailableBadgesAdapter.BaseViewHolder<Badge>(binding.root) {

    override fun bind(item: Badge) {
        // A badge with no image clears the view, so a reused row shows no old picture.
        binding.image.loadBadgeImage(item)
        binding.name.text = item.name
        binding.description.text = item.description
    }
}
