/*
 * Shows a raft's events screen. A blurred raft image sits in a collapsing toolbar and an
 * EventsComponentFragment is embedded in events_container. The constructor styles the toolbar,
 * wires the back button and logs an analytics screen. initView must run first: it creates and
 * attaches the fragment, then invokes callbackOnRaftViewed. Several later methods dereference that
 * fragment with !! and throw if initView never ran.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.content.Intent
import android.text.TextUtils
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Screen
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentRaftLevelEventsBinding
import com.dorralia.raftr.events.filtertopics.SaveFilteredTopicsEvent
import com.dorralia.raftr.events.home.NavigateBackEvent
import com.dorralia.raftr.fragments.EventsComponentFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import androidx.viewbinding.ViewBinding
import jp.wasabeef.glide.transformations.BlurTransformation

/**
 * callbackOnRaftViewed is called once per initView, after the events fragment has been committed.
 */
class RaftLevelEventsView(
    fragment: BaseFragment,
    viewBinding: ViewBinding,
    val callbackOnRaftViewed: (Raft) -> Unit
) :
    BaseFragmentView(fragment, viewBinding) {


    var eventsComponentFragment: EventsComponentFragment? = null

    /**
     * This is an unchecked cast, so passing any other binding type throws ClassCastException at
     * construction.
     */
    var binding: FragmentRaftLevelEventsBinding = viewBinding as FragmentRaftLevelEventsBinding

    init {
        with(binding) {
            ThemeUtils.setViewBackgroundColor(raftEventsToolbar, ColorHelper.backgroundColor)
            backButton.setOnClickListener {
                BusProvider.getInstance().post(NavigateBackEvent())
            }
        }
        // Recorded on every construction of this view, before initView.
        with(Screen("Raft Events Viewed")) {
            Analytics.with(activity).screen(this)
        }
    }

    fun initView(raft: Raft, enablePin: Boolean, enableInterested: Boolean, event: Post?) {
        with(binding) {
            collapsedRaftName.text = raft.name
            collapsedRaftSubtitle.setText(R.string.events)
            collapsedRaftImage.visibility = View.VISIBLE
            // The cover URL wins unless the cover is null or its URL is empty; then raft.image.url
            // is used. Either image is blurred with radius 100.
            with(
                Glide.with(activity)
                    .load(if (raft.cover == null || TextUtils.isEmpty(raft.cover!!.url)) raft.image.url else raft.cover!!.url)
            ) {
                this.apply(RequestOptions.bitmapTransform(BlurTransformation(100))).into(collapsedRaftImage)
            }
        }

        // The two branches differ only in clickedEvent, which is the given event or null. Both
        // pass an empty trailing callback.
        eventsComponentFragment = if (event != null) {
            EventsComponentFragment.newInstance(
                raft,
                enableJoinButton = enablePin,
                enableInterestedButton = enableInterested,
                clickedEvent = event
            ) { }
        } else {
            EventsComponentFragment.newInstance(
                raft,
                enableJoinButton = enablePin,
                enableInterestedButton = enableInterested,
                null
            ) { }
        }

        // The synchronous commit attaches the fragment before callbackOnRaftViewed runs.
        fragment.childFragmentManager
            .beginTransaction()
            .replace(R.id.events_container, eventsComponentFragment!!)
            .commitNow()
        callbackOnRaftViewed.invoke(raft)
    }

    /**
     * A non-null Intent is tagged with raft_level=true before it is forwarded. A null Intent is
     * forwarded untagged.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        data?.let {
            data.putExtra("raft_level", true)
        }
        eventsComponentFragment!!.onActivityResult(requestCode, resultCode, data)
    }

    fun filterByTopic(event: SaveFilteredTopicsEvent) {
        eventsComponentFragment!!.filterByTopic(event)
    }

    fun filterByInterested() {
        eventsComponentFragment!!.filterByInterested()
    }

    /**
     * Given an event, the feed is fetched starting from that event's date. Otherwise the default
     * fetch is used.
     */
    fun showRaftLevelEventsFeed(event: Post?) {
        if (event != null) {
            eventsComponentFragment!!.fetchEventsFromEventDate(event)
        } else {
            eventsComponentFragment!!.fetchEvents()
        }
    }

    /**
     * Re-commits the existing fragment only when it is no longer added. It does nothing if
     * initView has not created one.
     */
    fun checkEventsFragment() {
        eventsComponentFragment?.let {
            if (!it.isAdded) {
                fragment.childFragmentManager
                    .beginTransaction()
                    .replace(R.id.events_container, it)
                    .commitNow()
            }
        }

    }

    /**
     * Uses a safe call, so unlike the filter methods it is a no-op before initView.
     */
    fun updateEvent(event: Post) {
        eventsComponentFragment?.onEventUpdated(event)
    }
}
