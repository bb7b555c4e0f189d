/*
 * Builds the header of the events feed screen and hosts an EventsComponentFragment that shows the
 * events themselves. initWithProfile loads the community logo and sets the header taps to post bus
 * events, so the actions happen in bus subscribers rather than here. initEvents creates the child
 * fragment and attaches it. Most later calls (results, reloads, filters, interest nudge) go
 * through the eventsComponentFragment field. The notifications nudge and the regular notifications
 * container are toggled as a pair, so only one of them is visible at a time.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.content.Intent
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentEventsFeedBinding
import com.dorralia.raftr.events.NotificationsScreenClicked
import com.dorralia.raftr.events.OnHelpButtonClicked
import com.dorralia.raftr.events.OnSearchBarClicked
import com.dorralia.raftr.events.filtertopics.SaveFilteredTopicsEvent
import com.dorralia.raftr.events.home.OpenCommunitySwitcherEvent
import com.dorralia.raftr.events.posts.RefreshHomePostsEvent
import com.dorralia.raftr.explore.ViewNotificationsNudgeClickEvent
import com.dorralia.raftr.fragments.EventsComponentFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ViewUtils

class EventsView(fragment: BaseFragment, private val binding: FragmentEventsFeedBinding) : BaseFragmentView(fragment, binding) {
    /**
     * Stays null until initEvents runs; every forwarding method uses a safe call, so calls made
     * earlier are dropped silently.
     */
    var eventsComponentFragment: EventsComponentFragment? = null

    /**
     * A null profile returns before any click listener is set, so the header stays inert until a
     * non-null profile arrives.
     */
    fun initWithProfile(profile: Profile?) {
        if (profile == null) {
            return
        }

        val header = binding.header
        // header
        val currentCommunity = profile.activeCommunity
        if (profile.activeCommunity != null) {
            ViewUtils.loadOptimizedSizeImage(activity, currentCommunity.logo?.url, header.headerCommunityImage)
        }

        header.headerCommunityImage.setOnClickListener {
            bus.post(OpenCommunitySwitcherEvent())
        }

        header.helpButton.setOnClickListener {
            BusProvider.getInstance().post(OnHelpButtonClicked())
        }

        header.headerSearchBar.setOnClickListener {
            bus.post(OnSearchBarClicked())
        }

        header.notificationsContainer.setOnClickListener {
            bus.post(NotificationsScreenClicked())
        }

        // Tapping the nudge reports the click and swaps the regular notifications container back
        // in through hideNotificationsNudge.
        header.notificationsAnimationView.setOnClickListener {
            bus.post(ViewNotificationsNudgeClickEvent())
            hideNotificationsNudge()
        }

    }

    fun setCommunity(profile: Profile) {
        ViewUtils.loadOptimizedSizeImage(activity, profile.activeCommunity.logo?.url, binding.header.headerCommunityImage)
    }

    fun initEvents() {
        // The fragment gets setShowPublic before it is attached, so it is configured before it is
        // shown.
        eventsComponentFragment = EventsComponentFragment.newInstance(false, {})
        eventsComponentFragment?.let {
            it.setShowPublic()
            // commitNow attaches synchronously, so the child fragment is in the container when
            // initEvents returns; replace removes any earlier instance in that container.
            fragment.childFragmentManager.beginTransaction().replace(R.id.events_feed_main_container, it).commitNow()
        }
    }

    fun updateNotificationsCounter(count: Int) {
        // Only the badge's visibility changes, not its text; a count of 0 or any negative value
        // hides it.
        if (count > 0) {
            binding.header.notificationsCount.visibility = View.VISIBLE
        } else {
            binding.header.notificationsCount.visibility = View.GONE
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The extra is added before forwarding so the child fragment receives it; null data is
        // forwarded as is.
        data?.putExtra("raft_level", false)
        eventsComponentFragment?.onActivityResult(requestCode, resultCode, data)
    }

    fun reloadEvents(event: RefreshHomePostsEvent) {
        eventsComponentFragment?.reloadEvents(event)
    }

    fun showNotificationsNudge() {
        binding.header.notificationsAnimationView.visibility = View.VISIBLE
        binding.header.notificationsContainer.visibility = View.GONE
    }

    fun hideNotificationsNudge() {
        binding.header.notificationsAnimationView.visibility = View.GONE
        binding.header.notificationsContainer.visibility = View.VISIBLE
    }

    fun showInterestNudge() {
        eventsComponentFragment?.let {
            it.setShowInterestNudge(true)
        }
    }

    fun hideInterestNudge() {
        eventsComponentFragment?.hideInterestNudge()
    }

    fun filterByTopics(event: SaveFilteredTopicsEvent) {
        eventsComponentFragment?.filterByTopic(event)
    }

    fun filterMySchedule() {
        eventsComponentFragment?.filterMySchedule()
    }
}
