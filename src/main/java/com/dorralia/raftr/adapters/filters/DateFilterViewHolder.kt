/*
 * Binds the date chip, where a nullable String is both the label and the state, with null meaning
 * no date is chosen. Null shows the upcoming text with a chevron in the inactive colours. Any
 * other string is shown as it is, with a clear icon and the active colours.
 */
package com.dorralia.raftr.adapters.filters

import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.ItemEventsFilterBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class DateFilterViewHolder(
    val clickCallback: ((String?) -> Unit)?,
    val binding: ItemEventsFilterBinding
) : FeedFiltersAdapter.BaseViewHolder<Int>(binding.root) {

    // -------------------------------------------------------------------------------------------
    // BaseViewHolder<Int>
    // -------------------------------------------------------------------------------------------
    override fun bind(value: Any?) {
        // Null is allowed here, but a value that is not a String makes the cast throw.
        val label = value as String?

        binding.apply {
            val context = root.context

            val chevron = ContextCompat.getDrawable(context, R.drawable.ic_chevron_down)
            ThemeUtils.tintResource(chevron, ColorHelper.getBackgroundColor())

            val clear = ContextCompat.getDrawable(context, R.drawable.ic_clear_solid)
            // !! makes a failed load of the clear icon throw during bind.
            clear!!.setTint(ContextCompat.getColor(context, R.color.white))

            filterLabel.text = label ?: context.getString(R.string.upcoming)

            filterLabel.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                if (label != null) clear else chevron,
                null
            )

            // The same null check drives the icon, the text colour and the background, so the
            // chip's look always matches the callback's argument.
            ThemeUtils.setTextColor(
                filterLabel,
                if (label != null) "#${Integer.toHexString(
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
                if (label != null) ColorHelper.getBackgroundColor() else "#${Integer.toHexString(
                    ContextCompat.getColor(
                        context,
                        R.color.background_grey
                    )
                )}"
            )


            filterLabel.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.filter_drawable_padding)
            // Hands back the label as bound, which is null when the chip shows the default.
            filterLabel.setOnClickListener { clickCallback?.invoke(label) }
        }
    }
}
