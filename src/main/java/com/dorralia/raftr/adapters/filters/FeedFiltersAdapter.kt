/*
 * Builds the row of filter chips from flags and filter values held in the adapter. The chips
 * getter recomputes which chips exist on every call, and each chip's constant doubles as its view
 * type. Setters change a value and rebind everything, so a chip can appear, vanish or change its
 * look. Click handlers are made once per holder but read the adapter's fields when tapped, so they
 * report the value current at the tap.
 */
package com.dorralia.raftr.adapters.filters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.postsfeed.PostsTypeFilterBottomSheetFragment
import com.dorralia.raftr.databinding.ItemEventsFilterBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/**
 * The filter chips above a feed: content type (when [showSortContentType]), topic, location
 * (while one is set), hot sorting, and bookmarks (while that filter is on). Each chip reports its
 * current value to its callback, and the screen decides what a tap means.
 */
class FeedFiltersAdapter(
    showRaftrsFilter: Boolean = false,
    showTopicsFilter: Boolean = false,
    showLanguageFilter: Boolean = false,
    showInviteButton: Boolean = false,
    private val showSortContentType: Boolean = false,
    private val callbackTopicSelected: ((String?) -> Unit)? = null,
    private val callbackHotSelected: ((Boolean) -> Unit)? = null,
    private val callbackContentFilter: ((Int) -> Unit)? = null,
    private var topicName: String? = null,
    private var yourPostsFeedHotSort: Boolean = false,
    private val homePostsBookmarkFilter: Boolean = false,
    private var yourPostsFeedContentFilter: Int = PostsTypeFilterBottomSheetFragment.PostType.ALL.id,
) : RecyclerView.Adapter<FeedFiltersAdapter.BaseViewHolder<Int>>() {

    /** A chip; [bind] takes the chip's current value. */
    abstract class BaseViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The value is a String or null for label chips, and an Int or a Boolean for the content
         * and bookmark chips.
         */
        abstract fun bind(value: Any?)
    }

    /**
     * This is not a constructor argument; the location chip exists only while it is non-null.
     */
    private var locationFilter: String? = null

    /**
     * Example: no content chip, no location and no bookmark give [TOPIC, HOT]. Setting a location
     * gives [TOPIC, LOCATION, HOT], so the hot chip moves from position 1 to position 2.
     */
    private val chips: List<Int>
        get() = listOfNotNull(
            CONTENT.takeIf { showSortContentType },
            TOPIC,
            LOCATION.takeIf { locationFilter != null },
            HOT,
            BOOKMARK.takeIf { homePostsBookmarkFilter },
        )

    /**
     * Returning the chip constant lets creation and binding pick the chip by type rather than by
     * position.
     */
    override fun getItemViewType(position: Int) = chips[position]

    override fun getItemCount() = chips.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Int> {
        val binding = ItemEventsFilterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return when (viewType) {
            CONTENT -> ContentFilterViewHolder(callbackContentFilter, binding)
            BOOKMARK -> BookmarkFilterViewHolder(null, binding)
            TOPIC -> LabelViewHolder(binding, R.string.topics) { callbackTopicSelected?.invoke(topicName) }
            // The location chip does nothing when tapped.
            LOCATION -> LabelViewHolder(binding, R.string.location) { }
            else -> LabelViewHolder(binding, R.string.hot) { callbackHotSelected?.invoke(yourPostsFeedHotSort) }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<Int>, position: Int) {
        when (getItemViewType(position)) {
            CONTENT -> holder.bind(yourPostsFeedContentFilter)
            BOOKMARK -> holder.bind(homePostsBookmarkFilter)
            TOPIC -> holder.bind(topicName)
            LOCATION -> holder.bind(locationFilter)
            // Both cases show the same text; null only switches the chip to its inactive colours.
            HOT -> holder.bind(if (yourPostsFeedHotSort) holder.itemView.context.getString(R.string.hot) else null)
        }
    }

    fun setTopicFilter(name: String?) {
        topicName = name
        notifyDataSetChanged()
    }

    fun setContentFilter(filterId: Int) {
        yourPostsFeedContentFilter = filterId
        notifyDataSetChanged()
    }

    fun setLocationFilter(location: String?) {
        locationFilter = location
        // The item count changes when the location goes between null and non-null, so the whole
        // list is refreshed.
        notifyDataSetChanged()
    }

    fun setHotFilter(hot: Boolean) {
        yourPostsFeedHotSort = hot
        notifyDataSetChanged()
    }

    /** A chip showing its value when set (active) or [defaultLabel] when not. */
    private class LabelViewHolder(
        private val binding: ItemEventsFilterBinding,
        private val defaultLabel: Int,
        private val onClick: () -> Unit,
    ) : BaseViewHolder<Int>(binding.root) {
        override fun bind(value: Any?) {
            // The cast expects a String or null, which is all the binds above pass to label chips.
            val label = value as String?
            val context = binding.root.context
            // Colours are turned into hex strings of their ARGB ints, with a leading "#", for
            // ThemeUtils.
            val white = "#${Integer.toHexString(ContextCompat.getColor(context, R.color.white))}"
            val grey = "#${Integer.toHexString(ContextCompat.getColor(context, R.color.background_grey))}"
            binding.filterLabel.text = label ?: context.getString(defaultLabel)
            // An active chip has white text on the community background colour; an inactive one
            // has background-coloured text on grey.
            ThemeUtils.setTextColor(binding.filterLabel, if (label != null) white else ColorHelper.getBackgroundColor())
            ThemeUtils.setTextBackgroundColor(
                binding.filterLabel,
                ContextCompat.getDrawable(context, R.drawable.rounded_grey_attachment_background),
                if (label != null) ColorHelper.getBackgroundColor() else grey,
            )
            // The listener goes on the label, not on the whole row.
            binding.filterLabel.setOnClickListener { onClick() }
        }
    }

    private companion object {
        const val CONTENT = 0
        const val TOPIC = 1
        const val LOCATION = 2
        const val HOT = 3
        const val BOOKMARK = 4
    }
}
