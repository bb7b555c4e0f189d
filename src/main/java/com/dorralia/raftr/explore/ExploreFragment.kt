/*
 * Runs the explore (campus) screen: it builds one ExplorePresenter from a model, an ExploreView
 * over the binding, and callbacks that turn user actions into analytics events, then exposes
 * navigation methods that others call to leave the screen. The binding and presenter are kept in
 * fields and reused, so a later setPresenterInstance call only asks the existing presenter to
 * check for updates. The presenter's subpage callback writes the subpage id and title into the
 * shared ViewModel, and every campus tracking call reads them back from there. Navigation packs
 * arguments into a Bundle or a generated Directions object and goes through NavController actions
 * from this destination. A RAFTS_REQ result with RESULT_OK refreshes the current section.
 */
package com.dorralia.raftr.explore

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Screen
import com.dorralia.raftr.analytics.campus.TrackCampus
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.api.entities.Announcement
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.common.extensions.openGooglePlayApp
import com.dorralia.raftr.databinding.FragmentExploreBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.explore.InterestEventCardSuccessEvent
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.nudge.NudgeData
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.utils.NotificationMatcher
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ExploreFragment : BaseFragment() {

    /**
     * Inflated once and then reused, so later onCreateViewEvent calls return the same view tree
     * that the presenter's ExploreView was built around.
     */
    private var binding: FragmentExploreBinding? = null
    /**
     * Stays null until setPresenterInstance runs, and the safe calls on it do nothing until then.
     */
    private var presenter: ExplorePresenter? = null
    /**
     * Koin's sharedViewModel scopes this to the host activity, so the subpage id and title outlive
     * this fragment's view and are shared with other fragments of that activity.
     */
    override val viewModel: ExploreViewModel by sharedViewModel()

    companion object {
        // Request code whose successful result refreshes the explore section
        const val RAFTS_REQ = 111
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflating only when the binding is null keeps the view that the presenter already holds,
        // instead of handing back a new tree it knows nothing about.
        if (binding == null) {
            binding = FragmentExploreBinding.inflate(inflater, container, false)
        }
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be MainActivity, or the cast throws. Its nudge list may be null, and the
        // call is skipped if the presenter is not yet built.
        setNudgeView((activity as MainActivity).nudges)
        trackPageViewed()
    }

    override fun getPageName() = "Campus"

    /**
     * Forwards to the presenter, so nudges given before the presenter exists are dropped.
     */
    fun setNudgeView(nudges: List<UserNudge>?) {
        presenter?.setNudgeView(nudges)
    }

    /**
     * The first call builds the presenter and needs the binding to exist already, since it is
     * unwrapped with !!. Every lambda passed in captures this fragment, so each tracking event
     * uses the current profile and ViewModel values.
     */
    override fun setPresenterInstance(): BaseFragmentPresenter {
        if (presenter == null) {
            presenter = ExplorePresenter(
                ExploreModel(),
                ExploreView(this, binding!!,
                    { trackAnnouncementClicked(it) },
                    { trackExtensionOpened(it) },
                    { trackSpotlightClicked(it) },
                    { url, originalUrl, title ->
                        openGooglePlayApp(url, originalUrl, title)
                    }),
                activityPresenter,
                { id, title ->
                    viewModel.subpageId = id
                    // The id and title are stored before tracking, so this page-view event and
                    // every later campus event report the new subpage.
                    viewModel.subpageTitle = title
                    trackOnCampusPageViewed()
                },
                { trackLocationChanged(it) },
                { trackRaftJoined(it) },
                {
                    // Two callbacks share this tracker and differ only in the action string: this
                    // one reports "REMOVED" and the next one reports "REQUESTED".
                    trackRaftJoinRequestAction(
                        it,
                        "REMOVED"
                    )
                },
                { trackRaftJoinRequestAction(it, "REQUESTED") },
                { screen, section, profile ->
                    trackContentMapAction(
                        screen,
                        section,
                        viewModel.subpageId,
                        viewModel.subpageTitle,
                        profile
                    )
                },
                { onNudgeClicked() })
        } else {
            // An existing presenter is kept with its original view and only asked to check for
            // updates, so its loaded state survives.
            presenter?.checkForUpdates()
        }
        return presenter!!
    }

    override fun onStart() {
        super.onStart()
        // Sent on every onStart, so coming back to the screen logs "Explore" again, while
        // trackPageViewed runs only when the view is created.
        Analytics.withFragment(this).screen(Screen("Explore"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful RAFTS_REQ result is handled here; any other request code or result
        // code goes to the base class.
        if (requestCode == RAFTS_REQ && resultCode == Activity.RESULT_OK) {
            presenter!!.refreshSection()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun setInterestImageResource(event: InterestEventCardSuccessEvent) {
        // If the post is already one of the user's interests, the solid "interested" background is
        // cleared and the view is shown; otherwise the background is set and the view is hidden.
        if (event.post.interest.isMyInterest) {
            event.background.setImageDrawable(null)
            event.view.visibility = View.VISIBLE
        } else {
            event.background.setImageResource(R.drawable.ic_interested_solid)
            event.view.visibility = View.GONE
        }
    }

    fun navigateToNotificationsFragment() {
        findNavController().navigate(R.id.action_exploreFragment_to_notificationsFragment)
    }

    fun navigateToProfileFragment(event: ProfileClicked) {
        // The pks are compared as strings, and the user's own profile opens the my-profile
        // destination with empty arguments.
        if (event.pk == sharedPreferences.ownProfile.pk.toString()) {
            val args = Bundle()
            findNavController().navigate(R.id.action_exploreFragment_to_myProfileFragment, args)
        } else {
            val args = Bundle()
            // event.pk must be numeric, because toInt throws on any other text.
            val profile = Profile(event.name, event.imageUrl, event.pk.toInt())
            // Only a positive pk navigates, so a pk of "0" does nothing.
            if ((profile.pk != null) && (profile.pk > 0)) {
                args.putInt("user_pk", profile.pk)
                args.putInt("home_community_pk", sharedPreferences.ownProfile.activeCommunity.pk)
                findNavController().navigate(R.id.action_exploreFragment_to_userProfileFragment, args)
            }
        }
    }


    fun navigateToSearchFragment() {
        findNavController().navigate(R.id.action_exploreFragment_to_searchFragment)
    }

    fun navigateToEventsMapFragment(section: ExploreSection?) {
        val args = Bundle()
        args.putSerializable("section", section)
        findNavController().navigate(R.id.action_exploreFragment_to_eventsMapFragment, args)
    }

    fun navigateToPostFragment(event: OpenPostDetailEvent) {
        val args = Bundle()
        args.putString("post_id", event.postId)
        findNavController().navigate(R.id.action_exploreFragment_to_isolatedViewFragment, args)
    }

    fun navigateToPostFragment(postId: String, showCheckIn: Boolean, autoCheckIn: Boolean, autoCheckOut: Boolean, fromNav: Boolean, taskId: String? = null, itemId: String? = null) {
        val args = Bundle()
        args.putString("post_id", postId)
        args.putBoolean("show_check_in", showCheckIn)
        args.putBoolean("auto_check_in", autoCheckIn)
        args.putBoolean("auto_check_out", autoCheckOut)
        // itemId wins when both are given. For example, taskId "t1" with itemId null gives item_id
        // "t1" and to_list_item true, while both null give item_id null and to_list_item false.
        args.putString("item_id", if (itemId == null) taskId else itemId)
        args.putBoolean("to_list_item", (taskId != null) || (itemId != null))
        findNavController().navigate(R.id.action_exploreFragment_to_isolatedViewFragment, args)
    }

    fun navigateToRaftFrontPageFragment(raftPk: Int, raftFeatureDefault: Int, showPosts: Boolean, showEvents: Boolean, notificationType: NotificationMatcher.Type = NotificationMatcher.Type.NULL) {
        val args = Bundle()
        args.putInt("raft_pk", raftPk)
        args.putInt("raft_feature", raftFeatureDefault)
        args.putBoolean("show_posts", showPosts)
        args.putBoolean("show_events", showEvents)
        // The default NotificationMatcher.Type.NULL is passed when the caller gives no
        // notification type.
        args.putSerializable("notification_type", notificationType)
        findNavController().navigate(R.id.action_exploreFragment_to_raftFrontPageFragment, args)
    }

    fun navigateToSingleGroupChatFragment(roomPk: Int, roomName: String, isFromDeeplink: Boolean = false) {
        val args = Bundle()
        args.putInt("room_pk", roomPk)
        args.putString("room_name", roomName)
        args.putBoolean("isFromDeeplink", isFromDeeplink)
        findNavController().navigate(R.id.action_exploreFragment_to_groupChatFragment, args)
    }

    fun navigateToMyProfileFragment() {
        val args = Bundle()
        findNavController().navigate(R.id.action_exploreFragment_to_myProfileFragment, args)
    }

    fun navigateToChannelRequestsFragment(roomPk: String?, mode: Int) {
        val args = Bundle()
        args.putString("room_pk", roomPk)
        args.putInt("mode", mode)
        findNavController().navigate(R.id.action_exploreFragment_to_channelRequestsFragment, args)
    }

    fun navigateToSectionRaftPostsFragment(sectionPk: Int, sectionName: String) {
        // By position, as in navigateToRaftPostsFragment below, this passes no raft or url,
        // showEvents and enablePin false, fromNav and exploreSection true, and sectionPk in the
        // last slot where the other method passes 0.
        val action = ExploreFragmentDirections.actionExploreFragmentToRaftPostsFragment(null, null, sectionName, null, false, false, true, true, 0, sectionPk)
        findNavController().navigate(action)
    }

    fun navigateToRaftPostsFragment(raft: Raft?, showEvents: Boolean, sectionUrl: String?, sectionName: String?, fromNav: Boolean, enablePin: Boolean, exploreSection: Boolean) {
        val action = ExploreFragmentDirections.actionExploreFragmentToRaftPostsFragment(raft, sectionUrl, sectionName, null, showEvents, enablePin, fromNav, exploreSection, 0, 0)
        findNavController().navigate(action)
    }

    fun navigateToSectionDetailFragment(sectionName: String?, sectionUrl: String?, explore: Boolean, section: ExploreSection?) {
        val action = ExploreFragmentDirections.actionExploreFragmentToSectionDetailFragment(sectionName, sectionUrl, section, explore)
        findNavController().navigate(action)
    }

    fun navigateToRaftComposerFragment() {
        findNavController().navigate(R.id.action_exploreFragment_to_raftComposerFragment)
    }

    fun navigateToRaftFrontPage(pk: Int) {
        val args = Bundle()
        args.putInt("raft_pk", pk)
        findNavController().navigate(R.id.action_exploreFragment_to_raftFrontPageFragment, args)
    }

    /**
     * requireContext throws if the fragment is not attached, whereas the other trackers pass the
     * activity as it is.
     */
    private fun trackOnCampusPageViewed() {
        Analytics.with(requireContext()).track(
            TrackCampus.trackCampusPageViewed(
                profile,
                viewModel.subpageId,
                viewModel.subpageTitle
            )
        )
    }

    private fun trackAnnouncementClicked(announcement: Announcement) {
        Analytics.with(activity).track(
            TrackCampus.trackOpenAnnouncement(
                profile,
                announcement,
                viewModel.subpageId,
                viewModel.subpageTitle
            )
        )
    }

    private fun trackSpotlightClicked(exploreSection: ExploreSection) {
        Analytics.with(activity).track(
            TrackCampus.trackSpotlight(
                profile,
                exploreSection,
                viewModel.subpageId,
                viewModel.subpageTitle
            )
        )
    }

    /**
     * The section must have a pk and a name, because both are unwrapped with !!.
     */
    private fun trackExtensionOpened(exploreSection: ExploreSection) {
        Analytics.with(activity).track(
            TrackCampus.trackExtensionOpened(
                profile,
                viewModel.subpageId,
                viewModel.subpageTitle,
                exploreSection.pk!!,
                exploreSection.name!!
            )
        )
    }

    /**
     * The location must have a name, because it is unwrapped with !!.
     */
    private fun trackLocationChanged(communityLocation: CommunityLocation) {
        Analytics.with(activity).track(
            TrackCampus.trackCommunityLocationChanged(
                profile,
                viewModel.subpageId,
                viewModel.subpageTitle,
                communityLocation.name!!
            )
        )
    }

    private fun trackRaftJoined(raft: Raft) {
        Analytics.with(activity).track(TrackRafts.onRaftJoined(profile, raft))
    }

    /**
     * Every join-request event from this screen uses "EVENTS" as its third argument, with the
     * given action string after it.
     */
    private fun trackRaftJoinRequestAction(raft: Raft, joinRequest: String) {
        Analytics.with(requireContext()).track(
            TrackRafts.onRaftJoinRequestAction(
                profile,
                raft,
                "EVENTS",
                joinRequest
            )
        )
    }

    /**
     * The subpage values arrive as arguments, read from the ViewModel by the presenter callback at
     * the moment of the action.
     */
    private fun trackContentMapAction(
        mapScreen: String,
        exploreSection: ExploreSection,
        subPageId: Int,
        subPageTitle: String,
        profile: Profile
    ) {
        Analytics.with(requireContext()).track(
            TrackCampus.trackContentMapAction(
                mapScreen,
                exploreSection,
                subPageId,
                subPageTitle,
                profile
            )
        )
    }

    fun navigateToChatRoomsFragment(raft: Raft?, fromExplore: Boolean) {
        val args = Bundle()
        args.putBoolean("is_explore", fromExplore)
        args.putSerializable("raft", raft)
        findNavController().navigate(R.id.action_exploreFragment_to_chatRoomsFragment, args)
    }

    fun navigateToChatGroupFragment(roomPk: Int, roomName: String?, room: Boolean, mediaUri: Uri?, messagePk: Int, showPermission: Boolean) {
        // The generated action takes its arguments in a different order from this method:
        // showPermission comes before messagePk.
        val action = ExploreFragmentDirections.actionExploreFragmentToGroupChatFragment(roomPk, roomName, room, mediaUri, showPermission, messagePk)
        findNavController().navigate(action)
    }
    fun navigateToNotificationsSettingsFragment() {
        findNavController().navigate(R.id.action_exploreFragment_to_notificationsSettingsFragment)
    }
    private fun onNudgeClicked() {
        (activity as MainActivity).nudges?.let { nudges ->
            for (nudge in nudges) {
                // Nudges are matched by title against the notifications nudge. Each match posts
                // its own click event and hides the nudge, so two matching entries would post two
                // events.
                if (nudge.title == NudgeData.NOTIFICATIONS.title) {
                    bus.post(NotificationsNudgeClickEvent(nudge))
                    presenter?.hideNotificationsNudge()
                }
            }
        }
    }

    fun navigateToRaftInfoPageFragment(raft: Raft) {
        val args = Bundle()
        // The raft goes into the Bundle as a Serializable, under the same "raft" key used by
        // navigateToChatRoomsFragment.
        args.putSerializable("raft", raft)
        findNavController().navigate(R.id.action_exploreFragment_to_raftInfoPageFragment, args)
    }

    fun navigateToRaftMembersFragment(raft: Raft) {
        val args = Bundle()
        args.putSerializable("raft", raft)
        findNavController().navigate(R.id.action_exploreFragment_to_raftMembersFragment, args)
    }
}
