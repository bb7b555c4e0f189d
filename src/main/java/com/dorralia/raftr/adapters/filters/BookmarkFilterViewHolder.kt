/*
 * Binds the bookmarked-only chip in the feed filters list. A Boolean says whether the filter is
 * on, and the chip switches its icons, text colour and background between an active and an
 * inactive style. The click callback receives the current state, so the caller decides what the
 * new state is.
 */
package com.dorralia.raftr.adapters.filters

import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.ItemEventsFilterBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class BookmarkFilterViewHolder(
    val clickCallback: ((Boolean) -> Unit)?,
    val binding: ItemEventsFilterBinding
) : FeedFiltersAdapter.BaseViewHolder<Int>(binding.root) {

    // -------------------------------------------------------------------------------------------
    // BaseViewHolder<Int>
    // -------------------------------------------------------------------------------------------
    override fun bind(value: Any?) {
        // The value must be a Boolean; null or any other type makes the cast throw.
        val isLabelChecked = value as Boolean

        binding.apply {
            val context = root.context

            val bookmarkedImage = ContextCompat.getDrawable(context, R.drawable.ic_bookmark_solid)
            val notBookmarkedImage =
                ContextCompat.getDrawable(context, R.drawable.ic_bookmark_solid)
            val clearImage = ContextCompat.getDrawable(context, R.drawable.ic_clear_solid)

            // The clear icon is dereferenced with !!, so a failed drawable load throws here
            // instead of showing no icon.
            clearImage!!.setTint(ContextCompat.getColor(context, R.color.white))
            ThemeUtils.tintResource(notBookmarkedImage, ColorHelper.getBackgroundColor())

            bookmarkedImage?.setTint(ContextCompat.getColor(context, R.color.white))

            filterLabel.setText(R.string.bookmarked)
            // Inactive shows only a bookmark icon on the left; active also shows the clear icon on
            // the right.
            filterLabel.setCompoundDrawablesWithIntrinsicBounds(
                if (!isLabelChecked) notBookmarkedImage else bookmarkedImage,
                null,
                if (!isLabelChecked) null else clearImage,
                null
            )

            // Active swaps the colours, giving white text on the background colour, while inactive
            // uses the background colour for text on grey. White is turned into an ARGB hex
            // string, such as "#ffffffff" for opaque white.
            ThemeUtils.setTextColor(
                filterLabel,
                if (isLabelChecked) "#${Integer.toHexString(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )}" else ColorHelper.getBackgroundColor()
            )

            ThemeUtils.setTextBackgroundColor(
                filterLabel,
                ContextCompat.getDrawable(
                    context,
                    R.drawable.rounded_grey_attachment_background
                ),
                if (isLabelChecked) ColorHelper.getBackgroundColor() else "#${Integer.toHexString(
                    ContextCompat.getColor(
                        context,
                        R.color.background_grey
                    )
                )}"
            )


            filterLabel.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.filter_drawable_padding)
            // The callback receives the state as it was when bound, not the toggled value.
            filterLabel.setOnClickListener { clickCallback?.invoke(isLabelChecked) }
        }
    }
}
