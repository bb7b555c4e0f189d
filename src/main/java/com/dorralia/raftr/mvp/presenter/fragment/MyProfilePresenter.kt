/*
 * Drives the own-profile screen. Once the host has set sharedPreferences and called initialize,
 * the view pager is built from the stored own profile and a loading view is shown. The loading
 * view stays until onGetProfileSuccess delivers a profile. That call stores the profile in the
 * model, resets paging and starts the rafts, followers and activity requests. Their answers come
 * back as Otto bus events, which the @Subscribe methods push into the view's lists. Section taps
 * and social-link taps also arrive on the bus. They act only once model.profile is set, and they
 * report through the constructor callbacks before navigating or opening another app.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.content.ActivityNotFoundException
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.nudges.TrackNudge
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.explore.OpenExploreProfileEvent
import com.dorralia.raftr.events.home.StartSectionDetailScreenEvent
import com.dorralia.raftr.events.home.ChangeActiveCommunitySuccessEvent
import com.dorralia.raftr.events.userprofile.FetchFollowersFailedEvent
import com.dorralia.raftr.events.userprofile.GetFollowersSuccessEvent
import com.dorralia.raftr.events.userprofile.GetRaftsSuccessEvent
import com.dorralia.raftr.events.userprofile.LoadMoreFollowersEvent
import com.dorralia.raftr.events.userprofile.LoadMoreUserRaftsEvent
import com.dorralia.raftr.events.userprofile.OpenAllActivityEvent
import com.dorralia.raftr.events.userprofile.OpenDiscordEvent
import com.dorralia.raftr.events.userprofile.OpenFacebookEvent
import com.dorralia.raftr.events.userprofile.OpenInstagramEvent
import com.dorralia.raftr.events.userprofile.OpenLinkedinEvent
import com.dorralia.raftr.events.userprofile.OpenSnapchatEvent
import com.dorralia.raftr.events.userprofile.OpenTikTokEvent
import com.dorralia.raftr.events.userprofile.OpenTwitterEvent
import com.dorralia.raftr.events.userprofile.OpenYoutubeEvent
import com.dorralia.raftr.events.userprofile.SeeAllRaftsEvent
import com.dorralia.raftr.explore.shouldShowNotificationsNudge
import com.dorralia.raftr.mvp.model.fragment.MyProfileModel
import com.dorralia.raftr.mvp.view.fragment.MyProfileView
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.profile.CommunityProfileFragment
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/** The own profile screen: the profile the view model loads, with its rafts and followers. */
class MyProfilePresenter(
    private val model: MyProfileModel,
    private val view: MyProfileView,
    activityPresenter: BasePresenter?,
    private val callbackProfileViewed: (Profile) -> Unit,
    private val callbackOpenSocial: (String, Profile) -> Unit,
    private val callbackCommunityChanged: () -> Unit,
    private val callbackSectionOpened: (String, Profile) -> Unit,
    private val callbackSectionClosed: (String, Profile) -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * Must be assigned before initialize runs. Reading this lateinit property earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: RaftrData

    /**
     * Delegates to the view on each access rather than caching the fragment, so the value follows
     * whatever the view holds at that moment.
     */
    val communityProfileFragment: CommunityProfileFragment?
        get() = view.communityProfileFragment

    /**
     * Requires sharedPreferences. The pager is built from the locally stored own profile before
     * any fresh profile arrives, and the loading view set here stays until onGetProfileSuccess
     * hides it.
     */
    fun initialize() {
        view.setUpViewPager(sharedPreferences.ownProfile)
        view.setLoadingView()
    }

    fun showLoadingView() = view.setLoadingView()

    /** A new profile starts the rafts and followers lists over. */
    fun onGetProfileSuccess(profile: Profile) {
        // Stored first because onSeeAllRafts, onSeeAllActivity and openSocial read model.profile
        // and do nothing while it is null.
        model.profile = profile
        view.hideLoadingView()
        view.loadProfileInformation(profile)
        callbackProfileViewed(profile)
        // The adapters are cleared and paging reset before the three fetches, so the new profile's
        // first pages are not appended to the items of an earlier load. The requests answer
        // asynchronously as GetRaftsSuccessEvent, GetFollowersSuccessEvent and
        // MyProfileModel.ActivityReceived.
        view.clearAdapters()
        model.resetPagination()
        model.getRafts()
        model.getFollowers()
        model.getActivity()
    }

    fun updateRaft(raft: Raft) = view.updateRaft(raft)

    /**
     * A null list counts as no nudge. The nudge view is tracked only on the branch that actually
     * shows the notifications nudge.
     */
    fun setNudgeView(nudges: List<UserNudge>?) {
        if (nudges != null && shouldShowNotificationsNudge(nudges)) {
            TrackNudge.trackNotificationsNudgeViewed(nudges)
            view.showNotificationsNudge()
        } else {
            view.hideNotificationsNudge()
        }
    }

    fun hideNotificationsNudge() = view.hideNotificationsNudge()

    @Subscribe
    fun onRaftsReceived(event: GetRaftsSuccessEvent) {
        // An empty batch hides the whole rafts section only while the model reports the first
        // page. Any other batch, including an empty later page, goes to the view together with
        // that first-page flag.
        if (event.rafts.isEmpty() && model.isFirstRaftsPage) view.hideRaftsSection()
        else view.updateRaftsList(model.isFirstRaftsPage, event.rafts)
    }

    /**
     * Asks the model for more rafts using its current paging. onGetProfileSuccess resets that
     * paging when a profile loads.
     */
    @Subscribe
    fun onLoadMoreRafts(event: LoadMoreUserRaftsEvent) = model.getRafts()

    /**
     * Followers batches go to the view as a mutable copy of the event's list. Unlike rafts, there
     * is no empty or first-page check.
     */
    @Subscribe
    fun onFollowersReceived(event: GetFollowersSuccessEvent) = view.updateFollowersList(event.profiles.toMutableList())

    @Subscribe
    fun onLoadMoreFollowers(event: LoadMoreFollowersEvent) = model.getFollowers()

    /**
     * Re-posts the tapped profile on the bus as ProfileClicked. The event carries the pk converted
     * to a string, the name and the profile image URL.
     */
    @Subscribe
    fun onOpenProfile(event: OpenExploreProfileEvent) =
        bus.post(ProfileClicked(event.profile.pk.toString(), event.profile.name, event.profile.profileImage.url))

    /**
     * A followers failure shows the default error dialog. The list keeps what it already has.
     */
    @Subscribe
    fun onFollowersFailed(event: FetchFollowersFailedEvent) =
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))

    /**
     * Ignored until a profile has loaded. The section-opened callback runs first. Then the section
     * detail screen is requested with the rafts title and the rafts endpoint filtered by this
     * profile's pk.
     */
    @Subscribe
    fun onSeeAllRafts(event: SeeAllRaftsEvent) {
        val profile = model.profile ?: return
        callbackSectionOpened(event.section, profile)
        bus.post(StartSectionDetailScreenEvent(view.activity.getString(R.string.rafts),
            "https://restapi.app.example/api/raft/?user_id=" + profile.pk))
    }

    /**
     * Same flow as onSeeAllRafts, but it uses the activity endpoint of this profile's pk and does
     * not call the section-opened callback.
     */
    @Subscribe
    fun onSeeAllActivity(event: OpenAllActivityEvent) {
        val profile = model.profile ?: return
        bus.post(StartSectionDetailScreenEvent(view.activity.getString(R.string.my_activity),
            "https://restapi.app.example/api/user/" + profile.pk + "/activity/"))
    }

    /**
     * An empty activity list hides the section outright. Unlike rafts, there is no first-page
     * check.
     */
    @Subscribe
    fun onActivityReceived(event: MyProfileModel.ActivityReceived) =
        if (event.activity.isEmpty()) view.hideActivitySection() else view.updateActivityList(event.activity.toMutableList())

    @Subscribe
    fun onCommunityChanged(event: ChangeActiveCommunitySuccessEvent) = callbackCommunityChanged()

    /**
     * Shared by every social handler. Nothing happens before a profile has loaded.
     * callbackOpenSocial receives the network name before the open lambda runs, so the callback
     * has already fired if startActivity then throws.
     */
    private fun openSocial(network: String, open: (Profile) -> Unit) {
        val profile = model.profile ?: return
        callbackOpenSocial(network, profile)
        open(profile)
    }

    @Subscribe
    fun onOpenInstagram(event: OpenInstagramEvent) = openSocial("INSTAGRAM") {
        view.activity.startActivity(IntentUtils.getInstagramIntent(it.socialMedia.instagram))
    }

    @Subscribe
    fun onOpenSnapchat(event: OpenSnapchatEvent) = openSocial("SNAPCHAT") {
        view.activity.startActivity(IntentUtils.getSnapchatIntent(it.socialMedia.snapchat))
    }

    @Subscribe
    fun onOpenTwitter(event: OpenTwitterEvent) = openSocial("TWITTER") {
        view.activity.startActivity(IntentUtils.getTwitterIntent(view.activity, it.socialMedia.twitter))
    }

    /**
     * Facebook is the one handler with a fallback. If no activity handles the app intent, the
     * ActivityNotFoundException leads to the web intent for the same handle. The other handlers
     * here have no catch.
     */
    @Subscribe
    fun onOpenFacebook(event: OpenFacebookEvent) = openSocial("FACEBOOK") {
        try {
            view.activity.startActivity(IntentUtils.getFacebookIntent(view.activity, it.socialMedia.facebook))
        } catch (e: ActivityNotFoundException) {
            view.activity.startActivity(IntentUtils.getFacebookWebIntent(it.socialMedia.facebook))
        }
    }

    @Subscribe
    fun onOpenLinkedIn(event: OpenLinkedinEvent) = openSocial("LINKED IN") {
        view.activity.startActivity(IntentUtils.getLinkedInIntent(it.socialMedia.linkedin))
    }

    @Subscribe
    fun onOpenYouTube(event: OpenYoutubeEvent) = openSocial("YOUTUBE") {
        view.activity.startActivity(IntentUtils.getYoutubeIntent(view.activity, it.socialMedia.youtube))
    }

    @Subscribe
    fun onOpenDiscord(event: OpenDiscordEvent) = openSocial("DISCORD") {
        view.activity.startActivity(IntentUtils.getDiscordIntent(it.socialMedia.discord))
    }

    @Subscribe
    fun onOpenTikTok(event: OpenTikTokEvent) = openSocial("TIKTOK") {
        view.activity.startActivity(IntentUtils.getTikTokIntent(it.socialMedia.tiktok))
    }
}
