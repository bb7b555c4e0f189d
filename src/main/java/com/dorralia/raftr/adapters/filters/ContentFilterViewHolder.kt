/*
 * Binds the content-type chip, where an Int post-type id picks both the label text and whether the
 * chip looks active. Any id other than the ALL id counts as active. Active chips show a clear icon
 * and inverted colours, inactive ones show a chevron, and a tap passes the bound id back through
 * the callback.
 */
package com.dorralia.raftr.adapters.filters

import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.ItemEventsFilterBinding
import com.dorralia.raftr.postsfeed.PostsTypeFilterBottomSheetFragment
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

class ContentFilterViewHolder(
    val clickCallback: ((Int) -> Unit)?,
    val binding: ItemEventsFilterBinding
) : FeedFiltersAdapter.BaseViewHolder<Int>(binding.root) {

    // -------------------------------------------------------------------------------------------
    // BaseViewHolder<Int>
    // -------------------------------------------------------------------------------------------
    override fun bind(value: Any?) {
        // The value must be a non-null Int, or the cast throws.
        val labelId = value as Int
        // For example, the POLLS id gives true and the ALL id gives false.
        val isLabelChecked = labelId != PostsTypeFilterBottomSheetFragment.PostType.ALL.id

        binding.apply {
            val context = root.context

            val chevron = ContextCompat.getDrawable(context, R.drawable.ic_chevron_down)
            ThemeUtils.tintResource(chevron, ColorHelper.getBackgroundColor())

            val clear = ContextCompat.getDrawable(context, R.drawable.ic_clear_solid)
            clear?.setTint(ContextCompat.getColor(context, R.color.white))

            // Ids other than POSTS, POLLS and LISTS fall back to the all-content text, so an
            // unknown id shows that text but still counts as active and shows the clear icon.
            filterLabel.text = when(labelId) {
                PostsTypeFilterBottomSheetFragment.PostType.POSTS.id -> context.getString(R.string.posts_only)
                PostsTypeFilterBottomSheetFragment.PostType.POLLS.id -> context.getString(R.string.polls_only)
                PostsTypeFilterBottomSheetFragment.PostType.LISTS.id -> context.getString(R.string.lists_only)
                else -> context.getString(R.string.all_content)
            }

            filterLabel.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                if (isLabelChecked) clear else chevron,
                null
            )

            // Active gets white text, built as an ARGB hex string, on the background colour;
            // inactive gets background-coloured text on grey, built the same way from
            // background_grey.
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
            // The caller receives the currently bound id, the ALL id included.
            filterLabel.setOnClickListener { clickCallback?.invoke(labelId) }
        }
    }
}
