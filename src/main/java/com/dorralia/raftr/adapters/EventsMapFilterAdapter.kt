/*
 * Holds a fixed pair of chips, the date chip at position 0 and the topic chip at 1. Their labels
 * live in this adapter and are pushed in by setDateFilterLabel and setTopic, and each setter
 * refreshes only its own chip. A null label means that filter is unset. The date chip is drawn by
 * DateFilterViewHolder, which reports taps back with its label, and the topic chip by the inner
 * holder here.
 */
package com.dorralia.raftr.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.filters.DateFilterViewHolder
import com.dorralia.raftr.adapters.filters.FeedFiltersAdapter
import com.dorralia.raftr.databinding.ItemEventsFilterBinding
import com.dorralia.raftr.events.eventsfeed.ClearFeedTopicFilterEvent
import com.dorralia.raftr.events.eventsfeed.FeedTopicFilterEvent
import com.dorralia.raftr.events.eventsmap.DateFilterSelectedEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.views.EventDateFilterBottomSheetFragment

/**
 * The date and topic chips of the events map. A set chip clears its filter when tapped; an unset
 * one opens its picker (the date sheet, or the topics sheet through FeedTopicFilterEvent).
 */
class EventsMapFilterAdapter(private val activity: Activity?) :
    RecyclerView.Adapter<FeedFiltersAdapter.BaseViewHolder<Int>>() {
    /**
     * Null while no filter of that kind is set; the same holds for topicLabel.
     */
    private var dateLabel: String? = null
    private var topicLabel: String? = null

    override fun getItemCount() = 2

    /**
     * The position doubles as view type, so the two chips never share a recycled holder.
     */
    override fun getItemViewType(position: Int) = position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedFiltersAdapter.BaseViewHolder<Int> {
        val binding = ItemEventsFilterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // The date holder hands its current label to onDateChipClicked.
        return if (viewType == DATE) DateFilterViewHolder({ onDateChipClicked(it) }, binding) else TopicViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FeedFiltersAdapter.BaseViewHolder<Int>, position: Int) {
        holder.bind(if (position == DATE) dateLabel else topicLabel)
    }

    fun setDateFilterLabel(label: String?) {
        dateLabel = label
        notifyItemChanged(DATE)
    }

    fun setTopic(name: String?) {
        topicLabel = name
        notifyItemChanged(TOPIC)
    }

    private fun onDateChipClicked(label: String?) {
        if (label != null) {
            // A set date filter is undone by selecting Upcoming; dateLabel stays as it is until
            // setDateFilterLabel is called.
            BusProvider.getInstance().post(DateFilterSelectedEvent(EventDateFilterBottomSheetFragment.DateFilter.Upcoming))
        } else {
            // Without a FragmentActivity there is no fragment manager, and the tap does nothing.
            val manager = (activity as? FragmentActivity)?.supportFragmentManager ?: return
            val sheet = EventDateFilterBottomSheetFragment()
            sheet.show(manager, sheet.tag)
        }
    }

    private inner class TopicViewHolder(private val binding: ItemEventsFilterBinding) :
        FeedFiltersAdapter.BaseViewHolder<Int>(binding.root) {
        override fun bind(value: Any?) {
            val label = value as String?
            val context = binding.root.context
            binding.filterLabel.text = label ?: context.getString(R.string.topics)
            // Colors go in as "#" plus the ARGB int in hex, so opaque white 0xFFFFFFFF becomes
            // "#ffffffff". A set topic gets white text on the section background color; an unset
            // one gets that background color as text on grey.
            ThemeUtils.setTextColor(
                binding.filterLabel,
                if (label != null) "#${Integer.toHexString(ContextCompat.getColor(context, R.color.white))}" else ColorHelper.getBackgroundColor(),
            )
            ThemeUtils.setTextBackgroundColor(
                binding.filterLabel,
                ContextCompat.getDrawable(context, R.drawable.rounded_grey_attachment_background),
                if (label != null) ColorHelper.getBackgroundColor()
                else "#${Integer.toHexString(ContextCompat.getColor(context, R.color.background_grey))}",
            )
            binding.filterLabel.setOnClickListener {
                if (label != null) {
                    // Resetting the label first shows the chip as unset right away.
                    setTopic(null)
                    BusProvider.getInstance().post(ClearFeedTopicFilterEvent())
                } else {
                    BusProvider.getInstance().post(FeedTopicFilterEvent())
                }
            }
        }
    }

    private companion object {
        const val DATE = 0
        const val TOPIC = 1
    }
}
