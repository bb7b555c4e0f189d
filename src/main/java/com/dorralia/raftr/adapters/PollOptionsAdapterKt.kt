/*
 * Styles the image part of one poll option row and is called from PollOptionsAdapter's binding
 * when images are allowed. It first sets the mandatory-image warning state, then loads or clears
 * the option's picture with Glide.
 */
package com.dorralia.raftr.adapters

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.PollOption
import com.dorralia.raftr.databinding.ItemPollOptionBinding

internal fun setPollOptionImage(
    binding: ItemPollOptionBinding,
    imageMandatory: Boolean,
    option: PollOption,
    position: Int
) {
    // When images are mandatory and this option has none, the container tint and the icon turn
    // red, and the mandatory label takes the place of the required label.
    if (imageMandatory && option.media == null) {
        binding.optionContainer.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(binding.root.context, R.color.alert_red))
        binding.optionMedia.setColorFilter(ContextCompat.getColor(binding.root.context, R.color.alert_red))
        binding.imageMandatoryLabel.visibility = View.VISIBLE
        binding.requiredLabel.visibility = View.GONE

    } else {
        binding.optionMedia.clearColorFilter()
        binding.optionContainer.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(binding.root.context, R.color.lighter_grey))
        binding.imageMandatoryLabel.visibility = View.GONE
        binding.requiredLabel.visibility = if (position > 1) View.GONE else View.VISIBLE

    }

    if (option.media != null) {
        // A Uri without a scheme is loaded as a plain file path
        Glide.with(binding.root.context)
            .load(if (option.media!!.scheme == null) option.media!!.path else option.media)
            .transform(CenterCrop(), RoundedCorners(20))
            .into(binding.optionMedia)
    } else {
        // Clearing cancels any earlier load into this recycled view, so an old picture cannot
        // appear after the outline icon is set.
        Glide.with(binding.root.context).clear(binding.optionMedia)
        binding.optionMedia.setImageResource(R.drawable.ic_image_outline)
    }
}
