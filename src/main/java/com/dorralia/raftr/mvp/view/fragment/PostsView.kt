/*
 * Hosts the home posts feed and its header. setupView creates a HomeFeedFragment, attaches it to
 * posts_feed_main_container and wires the header buttons, which post events to the bus. Most other
 * public methods forward to that fragment through homeFeedFragment, so they do nothing until
 * setupView has run. The notifications icon and its animated nudge share one header slot: the show
 * and hide methods keep exactly one of them visible.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.net.Uri
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentPostsBinding
import com.dorralia.raftr.events.NotificationsScreenClicked
import com.dorralia.raftr.events.OnHelpButtonClicked
import com.dorralia.raftr.events.OnSearchBarClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.home.OpenCommunitySwitcherEvent
import com.dorralia.raftr.events.posts.ToggleYoursPostsFeedHotEvent
import com.dorralia.raftr.explore.ViewNotificationsNudgeClickEvent
import com.dorralia.raftr.fragments.HomeFeedFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ViewUtils

class PostsView(fragment: BaseFragment, private val binding: FragmentPostsBinding) : BaseFragmentView(fragment, binding) {
    init {
        with(binding.header) {
            notificationsContainer.setOnClickListener {
                bus.post(NotificationsScreenClicked())
            }
        }
    }
    /**
     * Stays null until setupView runs. Every forwarding method uses a safe call, so a call made
     * earlier is silently dropped rather than throwing.
     */
    var homeFeedFragment: HomeFeedFragment? = null

    fun setupView() {
        // The trailing lambda handed to newInstance is empty, so nothing here reacts to that
        // callback.
        homeFeedFragment = HomeFeedFragment.newInstance(true) {
        }
        // commitNow attaches the fragment synchronously, so forwarded calls made right after
        // setupView returns reach an attached fragment.
        homeFeedFragment?.let { feedFragment ->
            fragment.childFragmentManager.beginTransaction().replace(R.id.posts_feed_main_container, feedFragment)
                .commitNow()
        }
        with(binding.header) {
            notificationsContainer.setOnClickListener {
                bus.post(NotificationsScreenClicked())
            }
            // Tapping the nudge reports the click and then swaps the slot back to the plain
            // notifications container.
            notificationsAnimationView.setOnClickListener {
                bus.post(ViewNotificationsNudgeClickEvent())
                hideNotificationsNudge()
            }
            helpButton.setOnClickListener {
                // Posts through BusProvider.getInstance() instead of the inherited bus property
                // used by the other listeners.
                BusProvider.getInstance().post(OnHelpButtonClicked())
            }
            headerSearchBar.setOnClickListener {
                bus.post(OnSearchBarClicked())
            }
        }
    }

    fun initWithProfile(profile: Profile) {
        // The logo loads only when an active community exists. The click listener that opens the
        // community switcher is attached either way.
        profile.activeCommunity?.let {
            ViewUtils.loadOptimizedSizeImage(activity, it.logo?.url, binding.header.headerCommunityImage)
        }
        binding.header.headerCommunityImage.setOnClickListener {
            bus.post(OpenCommunitySwitcherEvent())
        }
    }

    /**
     * Reads profile.profileImage.url without a null check, so the profile must carry an image.
     */
    fun startProfileActivity(profile: Profile) {
        BusProvider.getInstance()
            .post(ProfileClicked(profile.pk, profile.name, profile.profileImage.url))
    }

    //region fragment interactions
    fun filter(topicsIds: List<String>? = null, topicFilterName: String? = null) {
        homeFeedFragment?.filter(topicsIds, topicFilterName)
    }

    fun checkForUpdatedPosts() {
        homeFeedFragment?.checkForUpdatedPosts()
    }

    fun updatePost(post: Post) {
        homeFeedFragment?.updatePost(post)
    }

    fun removePost(post: Post) {
        homeFeedFragment?.removePost(post)
    }
    //endregion


    fun updateNotificationsCounter(unseenNotificationsCount: Int) {
        // Only the badge's visibility changes, never its text. For example, 3 shows the badge,
        // while 0 or a negative value hides it.
        if (unseenNotificationsCount > 0) {
            binding.header.notificationsCount.visibility = View.VISIBLE
        } else {
            binding.header.notificationsCount.visibility = View.GONE
        }
    }

    fun onPictureTaken() {
        homeFeedFragment?.onPictureTaken()
    }

    fun onMediaSelected(uri: Uri?) {
        homeFeedFragment?.onMediaSelected(uri)
    }

    fun clearFilters() {
        homeFeedFragment?.clearFilters()
    }

    fun refreshPostsFeed() {
        homeFeedFragment?.refreshPostsFeed()
    }

    fun navigateToEventsFeed(resetFilters: Boolean) {
        homeFeedFragment?.navigateToEventsFeed(resetFilters)
    }

    fun openCamera() {
        homeFeedFragment?.openCamera()
    }

    fun openGallery() {
        homeFeedFragment?.openGallery()
    }

    fun openGiphy() {
        homeFeedFragment?.openGiphy()
    }

    fun onToggleFeedHotEvent(event: ToggleYoursPostsFeedHotEvent) {
        homeFeedFragment?.onToggleFeedHotEvent(event)
    }

    /**
     * Showing the nudge hides the normal container. hideNotificationsNudge reverses both, so the
     * two never show together.
     */
    fun showNotificationsNudge() {
        with(binding.header) {
            notificationsAnimationView.visibility = View.VISIBLE
            notificationsContainer.visibility = View.GONE
        }
    }

    fun hideNotificationsNudge() {
        with(binding.header) {
            notificationsAnimationView.visibility = View.GONE
            notificationsContainer.visibility = View.VISIBLE
        }
    }
}
