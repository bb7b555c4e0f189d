/*
 * Drives the channel events screen: it sets up the toolbar and room image, then fills two lists,
 * upcoming and past, each with its own adapter and count label. The first batch passed to
 * showUpcomingEvents or showPastEvents creates that list's adapter, and later batches are appended
 * while the label keeps a running total. resetAdapter makes the next batch start a fresh list.
 * Scrolling to the very bottom posts LoadMoreEvents on the bus to ask for further batches, and
 * taps on items in either list go to callbackPostClicked. initView sets the layout managers, so it
 * must run before any batch is shown.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.content.Intent
import android.graphics.PorterDuff
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.LocationMapActivity
import com.dorralia.raftr.adapters.ChannelEventsAdapter
import com.dorralia.raftr.api.entities.ChatMessageLike
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.events.channelevents.LoadMoreEvents
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp
import android.widget.TextView

/**
 * callbackPostClicked receives the Post tapped in either list, because both adapters forward their
 * clicks to it.
 */
class ChannelEventsView(fragment: BaseFragment, rootView: View, val callbackPostClicked: (Post)->Unit) : BaseFragmentView(fragment, rootView) {
    @BindView(R.id.channel_events_room_image)
    lateinit var roomImage: PorterShapeImageView
    @BindView(R.id.channel_events_toolbar)
    lateinit var toolbar: Toolbar
    @BindView(R.id.channel_events_count)
    lateinit var count: TextView
    @BindView(R.id.channel_events_recycler)
    lateinit var eventsRecycler: RecyclerView
    @BindView(R.id.channel_events_past_count)
    lateinit var pastCount: TextView
    @BindView(R.id.channel_events_past_recycler)
    lateinit var pastEventsRecycler: RecyclerView
    @BindView(R.id.channel_events_scroll)
    lateinit var scrollView: NestedScrollView
    @BindView(R.id.channel_events_upcoming_container)
    lateinit var upcomingContainer: ConstraintLayout
    @BindView(R.id.channel_events_past_container)
    lateinit var pastContainer: ConstraintLayout
    /**
     * A null adapter means no upcoming batch has been shown since construction or the last
     * resetAdapter, and the show method uses this to choose between creating and appending.
     */
    private var adapter: ChannelEventsAdapter? = null
    private var pastAdapter: ChannelEventsAdapter? = null

    fun initView(roomImageUrl: String?) {
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar!!.setDisplayShowTitleEnabled(false)
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar!!.setDisplayShowHomeEnabled(true)
        val drawable = activity.resources.getDrawable(R.drawable.ic_nav_back)
        drawable.setColorFilter(ContextCompat.getColor(activity, R.color.dark_grey), PorterDuff.Mode.SRC_ATOP)
        activity.supportActionBar!!.setHomeAsUpIndicator(drawable)

        // Request more events once the scroll reaches the bottom of the content
        scrollView.setOnScrollChangeListener { v, _, scrollY, _, _ ->
            if (scrollY == -(v.measuredHeight - (v as NestedScrollView).getChildAt(0).measuredHeight))
                // The check matches only when scrollY equals the content height minus the viewport
                // height, the largest possible offset: with 2400px of content in a 1600px viewport
                // it fires at scrollY 800, and again each time that exact offset is reached.
                BusProvider.getInstance().post(LoadMoreEvents())
        }

        eventsRecycler.layoutManager = LinearLayoutManager(activity)
        pastEventsRecycler.layoutManager = LinearLayoutManager(activity)

        // A null roomImageUrl throws here, after the toolbar, scroll listener and layout managers
        // are already set.
        roomImageUrl!!.loadUsingSharp(roomImage,
                R.dimen.sharp_square_thumbnail_size,
                activity)
    }

    private fun setUpUpcomingRecycler(events: List<ChatMessageLike>) {
        adapter = ChannelEventsAdapter(activity,
                events.toMutableList()) { callbackPostClicked(it) }
        eventsRecycler.adapter = adapter
    }

    private fun setUpPastRecycler(events: List<ChatMessageLike>) {
        pastAdapter = ChannelEventsAdapter(activity,
                events.toMutableList()) { callbackPostClicked(it) }
        pastEventsRecycler.adapter = pastAdapter
    }

    fun showUpcomingEvents(events: List<ChatMessageLike>) {
        // The section is hidden only while nothing has been counted yet and the batch is empty;
        // once the label holds a number, an empty batch keeps it visible and adds 0.
        if(this.count.text.isEmpty() && events.isNullOrEmpty()) {
            this.upcomingContainer.visibility = View.GONE
            return
        } else {
            this.upcomingContainer.visibility = View.VISIBLE
        }
        if(adapter == null) {
            // The first batch sets the label to its own size, so 5 events show "5".
            this.count.text = events.size.toString()
            setUpUpcomingRecycler(events)
        } else {
            // Later batches add to the number already shown: a label of "5" plus 3 events becomes
            // "8". This requires the label to hold only digits written by this method.
            count.text = (events.size + this.count.text.toString().toInt()).toString()
            adapter!!.add(events)
        }
    }

    fun showPastEvents(events: List<ChatMessageLike>) {
        // Same rules as the upcoming list, applied to the past label, container and adapter.
        if(this.pastCount.text.isEmpty() && events.isNullOrEmpty()) {
            this.pastContainer.visibility = View.GONE
            return
        } else {
            this.pastContainer.visibility = View.VISIBLE
        }
        if(pastAdapter == null) {
            this.pastCount.text = events.size.toString()
            setUpPastRecycler(events)
        } else {
            pastCount.text = (events.size + this.pastCount.text.toString().toInt()).toString()
            pastAdapter!!.add(events)
        }
    }

    /**
     * The labels are left unchanged here, so the next batch overwrites each count with that
     * batch's size instead of adding to it, and the empty check still sees the old text.
     */
    fun resetAdapter() {
        this.adapter = null
        this.pastAdapter = null
    }

    fun startLocationActivity(longitude: Double, latitude: Double, name: String?) {
        val intent = Intent(activity, LocationMapActivity::class.java)
        intent.putExtra("longitude", longitude)
        intent.putExtra("latitude", latitude)
        intent.putExtra("location_name", name)
        activity.startActivity(intent)
    }
}
