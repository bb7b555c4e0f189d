/*
 * Shows the user's scheduled posts as a date-sorted list. setUpEvents flattens the posts into
 * (view type, payload) pairs. The pairs hold month headers, the first event of each day, further
 * events on the same day, and one marker placed after the last event that is past or dated today.
 * getItemViewType and onBindViewHolder read those pairs by position.
 */
package com.dorralia.raftr.eventsfeed

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.databinding.ItemMyScheduleEventBinding
import com.dorralia.raftr.databinding.ItemScheduleMonthBinding
import com.dorralia.raftr.databinding.ItemScheduleTodayMarkerBinding
import java.text.SimpleDateFormat
import java.util.Date

class MyScheduleAdapter(val callbackEventClicked: (Post) -> Unit,
                        val callbackEventInterested: (Post) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * These values are stored as the first element of each pair in eventsWithDividers.
         */
        private const val VIEW_TYPE_MONTH_HEADER = 1
        private const val VIEW_TYPE_DAY_HEADER = 2
        private const val VIEW_TYPE_TODAY_MARKER = 3
        private const val VIEW_TYPE_ITEM = 4

        /**
         * Day key used both to group events and to compare them with today.
         */
        const val DATE_FORMAT = "yyyy-MM-dd"
        private const val MONTH_FORMAT = "MMMM"
    }

    private val eventsList = mutableListOf<Post>()
    /**
     * Stays null until setUpEvents runs, so getItemCount reports 0 until then. The payload is a
     * month name, a Post, or null for the today marker.
     */
    private var eventsWithDividers: MutableList<Pair<Int, Any?>>? = null

    inner class MyScheduleMonthHeader(val binding: ItemScheduleMonthBinding) :
        RecyclerView.ViewHolder(binding.root)

    inner class MyScheduleTodayMarker(val binding: ItemScheduleTodayMarkerBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        if (viewType == VIEW_TYPE_MONTH_HEADER) {
            val binding = ItemScheduleMonthBinding.inflate(layoutInflater, parent, false)
            return MyScheduleMonthHeader(binding)
        } else if (viewType == VIEW_TYPE_DAY_HEADER) {
            val binding = ItemMyScheduleEventBinding.inflate(layoutInflater, parent, false)
            return MyScheduleEventViewHolder(binding, true,
                { postEvent -> callbackEventClicked.invoke(postEvent) },
                { postEvent -> callbackEventInterested.invoke(postEvent) }
            )
        } else if (viewType == VIEW_TYPE_TODAY_MARKER) {
            val binding = ItemScheduleTodayMarkerBinding.inflate(layoutInflater, parent, false)
            return MyScheduleTodayMarker(binding)
        } else {
            val binding = ItemMyScheduleEventBinding.inflate(layoutInflater, parent, false)
            return MyScheduleEventViewHolder(binding, false,
                { postEvent -> callbackEventClicked.invoke(postEvent) },
                { postEvent -> callbackEventInterested.invoke(postEvent) }
            )
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The today marker binds nothing, so it needs no branch here.
        if (viewHolder is MyScheduleMonthHeader) {
            viewHolder.binding.monthTitle.text = eventsWithDividers!![position].second.toString()
        } else if (viewHolder is MyScheduleEventViewHolder) {
            val event = eventsWithDividers!![position].second
            viewHolder.bind(event as Post)
        }
    }

    override fun getItemCount(): Int {
        return eventsWithDividers?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        return eventsWithDividers!![position].first
    }

    fun setUpEvents(events: List<Post>) {
        // Appends to earlier posts instead of replacing them, so passing the same posts twice
        // lists them twice.
        eventsList.addAll(events)
        buildListWithDividers()
        notifyDataSetChanged()
    }

    private fun buildListWithDividers() {
        // Rebuilt from scratch on every call.
        eventsWithDividers = mutableListOf()

        if (eventsList.isEmpty())
            return

        // Grouping only compares each event with the one before it, so events from the same day or
        // month must sit next to each other.
        eventsList.sortBy { it.event.startDate }

        val dateFormat = SimpleDateFormat(DATE_FORMAT)
        val monthFormat = SimpleDateFormat(MONTH_FORMAT)
        var lastDate: String? = null
        var lastMonth: String? = null
        // Stays -1 when no event is past or dated today, and then no marker is inserted.
        var indexFirstFuture = -1
        val todayDate = dateFormat.format(Date())
        for (event in eventsList) {
            val eventDate = event.event.startDate
            val currentDate = dateFormat.format(eventDate)
            val currentMonth = monthFormat.format(eventDate)

            // With posts on 3 March, 3 March and 5 April the list becomes [March, day e1, item e2,
            // April, day e3].
            if (lastMonth == null || currentMonth != lastMonth) {
                eventsWithDividers?.add(Pair.create(VIEW_TYPE_MONTH_HEADER, currentMonth))
                lastMonth = currentMonth
            }

            if (lastDate != null && currentDate == lastDate) {
                eventsWithDividers?.add(Pair.create(VIEW_TYPE_ITEM, event))
            } else {
                eventsWithDividers?.add(Pair.create(VIEW_TYPE_DAY_HEADER, event))
                lastDate = currentDate
            }

            // The today marker goes right after the last past or today's event
            if (isPastDate(eventDate) || currentDate == todayDate) {
                // Holds the position just after this event; the list is sorted, so the last
                // assignment marks the boundary. If e1 and e2 are past in the example above, the
                // index is 3, which puts the marker before the April header.
                indexFirstFuture = eventsWithDividers?.size ?: 0
            }
        }

        if (indexFirstFuture != -1)
            // Inserted after the loop so positions recorded during the build are not shifted.
            eventsWithDividers?.add(indexFirstFuture, Pair.create(VIEW_TYPE_TODAY_MARKER, null))

    }

    /**
     * Compares full timestamps with now, so a later event today counts only through the
     * date-string check.
     */
    private fun isPastDate(eventDate: Date): Boolean {
        return eventDate.before(Date())
    }
}
