/*
 * Runs a user profile screen by asking the model to load a profile, then reacting to Otto bus
 * events: results posted by the model and user actions posted by the view. A successful profile
 * load takes one of three paths: a blocked view, a DM-only lookup for profiles with no home
 * community, or a full load of followers, rafts and DMs. The fields fromAnotherCommunity and
 * hasDms carry state from the profile result into the later DM result, so DM handling relies on
 * the profile having arrived first. Many actions show the wait overlay before a model call, and a
 * matching success or failure handler closes it, while the constructor callbacks report views,
 * social taps and section toggles to the owner.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.BookmarksActivity
import com.dorralia.raftr.activities.ReportActivity
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.nudges.TrackNudge
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.events.home.StartMediaGalleryEvent
import com.dorralia.raftr.events.home.StartSectionDetailScreenEvent
import com.dorralia.raftr.events.profile.CompanyClickedEvent
import com.dorralia.raftr.events.profile.CurrentLocationClickedEvent
import com.dorralia.raftr.events.profile.DepartmentClickedEvent
import com.dorralia.raftr.events.profile.HometownLocationClickedEvent
import com.dorralia.raftr.events.profile.IndustryClickedEvent
import com.dorralia.raftr.events.profile.JobTitleClickedEvent
import com.dorralia.raftr.events.profile.ShowSearchResultsCompanyIndustryEvent
import com.dorralia.raftr.events.profile.ShowSearchResultsJobFilterEvent
import com.dorralia.raftr.events.profile.ShowSearchResultsLocationEvent
import com.dorralia.raftr.events.userprofile.BlockUserEvent
import com.dorralia.raftr.events.userprofile.BlockUserSuccessEvent
import com.dorralia.raftr.events.userprofile.FetchFollowersFailedEvent
import com.dorralia.raftr.events.userprofile.FollowUserEvent
import com.dorralia.raftr.events.userprofile.GetDMFailedEvent
import com.dorralia.raftr.events.userprofile.GetDMSuccessEvent
import com.dorralia.raftr.events.userprofile.GetFollowersSuccessEvent
import com.dorralia.raftr.events.userprofile.GetProfileFailedEvent
import com.dorralia.raftr.events.userprofile.GetProfileSuccessEvent
import com.dorralia.raftr.events.userprofile.GetRaftsSuccessEvent
import com.dorralia.raftr.events.userprofile.LoadMoreFollowersEvent
import com.dorralia.raftr.events.userprofile.LoadMoreUserRaftsEvent
import com.dorralia.raftr.events.userprofile.MuteDMFailedEvent
import com.dorralia.raftr.events.userprofile.OpenChatEvent
import com.dorralia.raftr.events.userprofile.OpenDMBookmarksEvent
import com.dorralia.raftr.events.userprofile.OpenDMMediaEvent
import com.dorralia.raftr.events.userprofile.OpenDiscordEvent
import com.dorralia.raftr.events.userprofile.OpenFacebookEvent
import com.dorralia.raftr.events.userprofile.OpenInstagramEvent
import com.dorralia.raftr.events.userprofile.OpenLinkedinEvent
import com.dorralia.raftr.events.userprofile.OpenMuteOptionsEvent
import com.dorralia.raftr.events.userprofile.OpenProfileOptionsEvent
import com.dorralia.raftr.events.userprofile.OpenSnapchatEvent
import com.dorralia.raftr.events.userprofile.OpenTikTokEvent
import com.dorralia.raftr.events.userprofile.OpenTwitterEvent
import com.dorralia.raftr.events.userprofile.OpenYoutubeEvent
import com.dorralia.raftr.events.userprofile.ProfileNotFoundEvent
import com.dorralia.raftr.events.userprofile.ReportUserEvent
import com.dorralia.raftr.events.userprofile.SeeAllRaftsEvent
import com.dorralia.raftr.events.explore.OpenExploreProfileEvent
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.userprofile.ToggleDetailsVisibilityEvent
import com.dorralia.raftr.events.userprofile.UnblockClickedEvent
import com.dorralia.raftr.events.userprofile.UnfollowUserEvent
import com.dorralia.raftr.events.userprofile.UserUnblockFailedEvent
import com.dorralia.raftr.events.userprofile.UserUnblockedEvent
import com.dorralia.raftr.explore.shouldShowNotificationsNudge
import com.dorralia.raftr.mvp.model.fragment.SearchResultsModel
import com.dorralia.raftr.mvp.model.fragment.UserProfileModel
import com.dorralia.raftr.mvp.view.fragment.UserProfileView
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.ProfileOptionsBottomSheetFragment

import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Each callback gets the current profile; the social and section callbacks also get a label
 * string, such as a platform name or a section name like "DETAILS".
 */
class UserProfilePresenter(
    private val model: UserProfileModel,
    private val view: UserProfileView,
    activityPresenter: BasePresenter?,
    private val callbackOpenSocial: (String, Profile) -> Unit,
    private val callbackProfileViewed: (Profile) -> Unit,
    private val callbackSectionOpened: (String, Profile) -> Unit,
    private val callbackSectionClosed: (String, Profile) -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * Set to true only when a loaded profile has no home community, and reset by initialize;
     * onGetDMSuccess reads it to decide whether to draw the different-community layout.
     */
    private var fromAnotherCommunity = false
    /**
     * True when the last DM result carried a profile; showDifferentCommunityLayout hands it to the
     * view, and initialize does not reset it.
     */
    private var hasDms = false

    /**
     * Shows the loading view, then chooses which id to load by; a positive userPk wins, and any
     * other case falls back to userId.
     */
    fun initialize(userPk: Int?, userId: String?) {
        view.setLoadingView()
        fromAnotherCommunity = false
        if (userPk != null && userPk > 0) {
            model.setUserPk(userPk)
            model.getUserProfile(userPk.toString())
        } else {
            // Reached when userPk is null or not above zero, so userId must be a non-null numeric
            // string: null fails at !! and non-digits fail in toInt. For example, userPk 0 with
            // userId "42" sets pk 42 and requests "42".
            model.setUserPk(userId!!.toInt())
            model.getUserProfile(userId)
        }
    }

    /**
     * The dialog cannot be cancelled, and OK goes back out of the screen, so the user never stays
     * on a profile that failed to load.
     */
    @Subscribe
    fun onGetProfileFailed(event: GetProfileFailedEvent) {
        closeWaitOverlay()
        ViewUtils.makeAlertDialog(
            view.activity,
            R.string.oops_title,
            R.string.error_user_profile,
            android.R.string.ok,
            DialogInterface.OnClickListener { dialog, which ->
                view.activity.onBackPressed()
            }
        ).apply {
            setCancelable(false)
            show()
        }
    }

    /**
     * Unlike the load-failure dialog, OK here only dismisses the dialog and leaves the screen
     * open.
     */
    @Subscribe
    fun onProfileNotFound(event: ProfileNotFoundEvent) {
        closeWaitOverlay()
        ViewUtils.makeAlertDialog(
            view.activity,
            R.string.profile_not_found_title,
            R.string.profile_not_found_message,
            android.R.string.ok,
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            }
        ).apply {
            setCancelable(false)
            show()
        }
    }

    /**
     * Reports the view to the owner before rendering, then picks the follow-up requests from the
     * profile's state.
     */
    @Subscribe
    fun onGetProfileSuccess(event: GetProfileSuccessEvent) {
        callbackProfileViewed.invoke(event.profile)

        view.hideLoadingView()
        view.loadProfileInformation(event.profile)

        // A blocked profile takes priority and triggers no further requests, so no DM result will
        // arrive to change the layout afterwards.
        if (event.profile.isBlocked()) {
            view.setBlockedView()
        } else if (event.profile.getHomeCommunity() == null) {
            fromAnotherCommunity = true
            model.getDMs()
        } else {
            // Same-community profiles fire three separate requests, and each result is handled by
            // its own subscriber in whatever order it arrives.
            model.getFollowersAndFollowing()
            model.getUserRafts()
            model.getDMs()
        }
    }

    /**
     * Returns quietly if no profile has loaded yet; otherwise opens the chat screen using the
     * profile's pk and name.
     */
    @Subscribe
    fun onOpenChat(event: OpenChatEvent) {
        val profile = model.profile ?: return
        BusProvider.getInstance().post(
            StartGroupChatScreenEvent(
                profile.pk,
                profile.name,
                false,
                null
            )
        )
    }

    /**
     * Each social handler reports a fixed platform label first, then starts the intent built from
     * the matching handle in the profile's socialMedia.
     */
    @Subscribe
    fun onOpenInstagram(event: OpenInstagramEvent) {
        callbackOpenSocial.invoke("INSTAGRAM", model.profile)
        view.activity.startActivity(IntentUtils.getInstagramIntent(model.profile.socialMedia.instagram))
    }

    @Subscribe
    fun onOpenSnapchat(event: OpenSnapchatEvent) {
        callbackOpenSocial.invoke("SNAPCHAT", model.profile)
        view.activity.startActivity(IntentUtils.getSnapchatIntent(model.profile.socialMedia.snapchat))
    }

    @Subscribe
    fun onOpenTwitter(event: OpenTwitterEvent) {
        callbackOpenSocial.invoke("TWITTER", model.profile)
        view.activity.startActivity(IntentUtils.getTwitterIntent(view.activity, model.profile.socialMedia.twitter))
    }

    /**
     * Tries the app intent first, and if no activity can handle it, opens the web intent for the
     * same Facebook handle instead.
     */
    @Subscribe
    fun onOpenFacebook(event: OpenFacebookEvent) {
        callbackOpenSocial.invoke("FACEBOOK", model.profile)
        try {
            view.activity.startActivity(IntentUtils.getFacebookIntent(view.activity, model.profile.socialMedia.facebook))
        } catch (e: ActivityNotFoundException) {
            view.activity.startActivity(IntentUtils.getFacebookWebIntent(model.profile.socialMedia.facebook))
        }
    }

    @Subscribe
    fun onOpenLinkedIn(event: OpenLinkedinEvent) {
        callbackOpenSocial.invoke("LINKED IN", model.profile)
        view.activity.startActivity(IntentUtils.getLinkedInIntent(model.profile.socialMedia.linkedin))
    }

    @Subscribe
    fun onOpenYouTube(event: OpenYoutubeEvent) {
        callbackOpenSocial.invoke("YOUTUBE", model.profile)
        view.activity.startActivity(IntentUtils.getYoutubeIntent(view.activity, model.profile.socialMedia.youtube))
    }

    @Subscribe
    fun onOpenDiscord(event: OpenDiscordEvent) {
        callbackOpenSocial.invoke("DISCORD", model.profile)
        view.activity.startActivity(IntentUtils.getDiscordIntent(model.profile.socialMedia.discord))
    }

    @Subscribe
    fun onOpenTikTok(event: OpenTikTokEvent) {
        callbackOpenSocial.invoke("TIKTOK", model.profile)
        view.activity.startActivity(IntentUtils.getTikTokIntent(model.profile.socialMedia.tiktok))
    }

    /**
     * Hands the page of rafts from the model to the view.
     */
    @Subscribe
    fun onGetRaftsSuccess(event: GetRaftsSuccessEvent) {
        view.updateRaftsList(event.rafts)
    }

    /**
     * The page is advanced before the fetch so the model requests the next page; the result comes
     * back through onGetRaftsSuccess.
     */
    @Subscribe
    fun onLoadMoreRafts(event: LoadMoreUserRaftsEvent) {
        model.incrementPage()
        model.getUserRafts()
    }

    /**
     * Reports the section opened, then opens a section detail screen titled with the rafts string
     * and pointed at the raft list endpoint, filtered by this profile's pk as user_id.
     */
    @Subscribe
    fun onSeeAllRafts(event: SeeAllRaftsEvent) {
        callbackSectionOpened.invoke(event.section, model.profile)
        val url = "https://restapi.app.example/api/raft/?user_id=" + model.profile.pk
        BusProvider.getInstance().post(
            StartSectionDetailScreenEvent(
                view.activity.getString(R.string.rafts),
                url
            )
        )
    }

    /**
     * A DM lookup failure hides the messages section and also closes any wait overlay still
     * showing.
     */
    @Subscribe
    fun onGetDMFailed(event: GetDMFailedEvent) {
        view.hideMessagesSection()
        closeWaitOverlay()
    }

    /**
     * Maps the view's toggle state to the opened or closed callback, always with the "DETAILS"
     * label.
     */
    @Subscribe
    fun onToggleDetailsVisibility(event: ToggleDetailsVisibilityEvent) {
        if (event.isDetailsVisible) {
            callbackSectionOpened.invoke("DETAILS", model.profile)
        } else {
            callbackSectionClosed.invoke("DETAILS", model.profile)
        }
    }

    /**
     * hasDms must be set before showDifferentCommunityLayout runs, because that method reads it;
     * the overlay is closed last so it covers the whole update.
     */
    @Subscribe
    fun onGetDMSuccess(event: GetDMSuccessEvent) {
        setDmsSections(event)
        hasDms = event.profile != null
        if (fromAnotherCommunity) {
            showDifferentCommunityLayout()
        }
        closeWaitOverlay()
    }

    /**
     * A null profile in the DM result means there is no conversation, so the messages section is
     * hidden; otherwise it is shown.
     */
    private fun setDmsSections(event: GetDMSuccessEvent) {
        if (event.profile == null) {
            view.hideMessagesSection()
        } else {
            view.showMessagesSection()
        }
    }

    /**
     * For a profile from another community, the messages section is shown again when DMs exist,
     * and the view then gets the same flag to lay out the rest.
     */
    private fun showDifferentCommunityLayout() {
        if (hasDms) {
            view.showMessagesSection()
        }

        view.setDifferentCommunityView(model.profile, hasDms)
    }

    /**
     * The event is nullable because onOpenProfileOptions calls this method directly with null. It
     * toggles: an unmuted conversation opens a bottom sheet of four durations, and a muted one is
     * unmuted right away.
     */
    @Subscribe
    fun onOpenMuteOptions(event: OpenMuteOptionsEvent?) {
        if (!model.profile.isConversationMuted) {
            val dialog = BottomSheetDialog(view.activity)
            val contentView = view.activity.layoutInflater.inflate(R.layout.mute_bottom_sheet, null)
            contentView.findViewById<TextView>(R.id.mute_first_option).setOnClickListener {
                // Each option adds its duration to the current time, converts the result from the
                // default time zone to UTC through DataUtils, sends it to muteDm, then closes the
                // sheet and shows the overlay. For example, at 10:00 local, the first option gives
                // 11:00 before conversion.
                val calendar = Calendar.getInstance()
                calendar.time = Date()
                // Calendar.add rolls into the next day when needed, so 23:30 plus one hour becomes
                // 00:30 the next day.
                calendar.add(Calendar.HOUR_OF_DAY, 1)
                val localDate = DataUtils.changeTimezoneOfDate(
                    calendar.time,
                    TimeZone.getDefault(),
                    TimeZone.getTimeZone("UTC")
                )
                model.muteDm(localDate)
                dialog.dismiss()
                showWaitOverlay()
            }
            contentView.findViewById<TextView>(R.id.mute_second_option).setOnClickListener {
                val calendar = Calendar.getInstance()
                calendar.time = Date()
                // Eight hours ahead: 10:00 becomes 18:00 the same day.
                calendar.add(Calendar.HOUR_OF_DAY, 8)
                val localDate = DataUtils.changeTimezoneOfDate(
                    calendar.time,
                    TimeZone.getDefault(),
                    TimeZone.getTimeZone("UTC")
                )
                model.muteDm(localDate)
                dialog.dismiss()
                showWaitOverlay()
            }
            contentView.findViewById<TextView>(R.id.mute_third_option).setOnClickListener {
                val calendar = Calendar.getInstance()
                calendar.time = Date()
                // Seven days ahead, at the same time of day.
                calendar.add(Calendar.DAY_OF_YEAR, 7)
                val localDate = DataUtils.changeTimezoneOfDate(
                    calendar.time,
                    TimeZone.getDefault(),
                    TimeZone.getTimeZone("UTC")
                )
                model.muteDm(localDate)
                dialog.dismiss()
                showWaitOverlay()
            }
            contentView.findViewById<TextView>(R.id.mute_fourth_option).setOnClickListener {
                val calendar = Calendar.getInstance()
                calendar.time = Date()
                // The longest option sets the mute end twenty years ahead.
                calendar.add(Calendar.YEAR, 20)
                val localDate = DataUtils.changeTimezoneOfDate(
                    calendar.time,
                    TimeZone.getDefault(),
                    TimeZone.getTimeZone("UTC")
                )
                model.muteDm(localDate)
                dialog.dismiss()
                showWaitOverlay()
            }
            dialog.setContentView(contentView)
            dialog.show()
        } else {
            // No dialog is needed to unmute; the overlay waits for the model's response.
            model.unMuteDm()
            showWaitOverlay()
        }
    }

    /**
     * Closes the overlay that a mute or unmute request opened, and shows the generic error.
     */
    @Subscribe
    fun onMuteDMFailed(event: MuteDMFailedEvent) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }

    /**
     * The analytics event uses the viewer's own active community, its demographic and the viewer's
     * analytics id, with "Profile Other" as the source and the target's analytics id. It is
     * tracked before the follow request is sent.
     */
    @Subscribe
    fun onFollowUser(event: FollowUserEvent) {
        val followingProfile = model.ownProfile
        val trackDetails = Track.createProfileFollowedTrack(
            followingProfile.getActiveCommunity().getDemographic().getName(),
            followingProfile.getActiveCommunity().getName(),
            followingProfile.getAnalyticsId(),
            null,
            "Profile Other",
            model.profile.getAnalyticsId()
        )
        Analytics.with(view.activity).track(trackDetails)

        showWaitOverlay()
        model.followUser()
    }

    /**
     * Tracks the unfollow from the viewer's own community data, with no target id, then sends the
     * request behind the overlay.
     */
    @Subscribe
    fun onUnfollowUser(event: UnfollowUserEvent) {
        val followingProfile = model.ownProfile
        val trackDetails = Track.createProfileUnFollowedTrack(
            followingProfile.getActiveCommunity().getDemographic().getName(),
            followingProfile.getActiveCommunity().getName(),
            followingProfile.getAnalyticsId(),
            null
        )
        Analytics.with(view.activity).track(trackDetails)

        showWaitOverlay()
        model.unfollowUser()
    }

    /**
     * Opens the media gallery keyed by the profile pk as a string, with the profile image URL.
     */
    @Subscribe
    fun onOpenMedia(event: OpenDMMediaEvent) {
        bus.post(StartMediaGalleryEvent(model.profile.pk.toString(), model.profile.profileImage.url, false))
    }

    /**
     * Launches BookmarksActivity with the conversation described as a room by pk and image URL,
     * with the "room" extra set to false.
     */
    @Subscribe
    fun onOpenBookmarks(event: OpenDMBookmarksEvent) {
        val intent = Intent(view.activity, BookmarksActivity::class.java)
        intent.putExtra("room_pk", model.profile.pk.toString())
        intent.putExtra("room_image_url", model.profile.profileImage.url)
        intent.putExtra("room", false)
        view.activity.startActivity(intent)
    }

    /**
     * Both option callbacks route to onOpenMuteOptions, which picks mute or unmute from
     * isConversationMuted, so the same lambda serves both actions.
     */
    @Subscribe
    fun onOpenProfileOptions(event: OpenProfileOptionsEvent) {
        if (model.profile == null) {
            return
        }

        ProfileOptionsBottomSheetFragment.newInstance(model.profile, { onOpenMuteOptions(null) }, { onOpenMuteOptions(null) })
            .show(view.supportFragmentManager, "ProfileOptions")
    }

    /**
     * Only the confirm button shows the overlay and blocks the user; cancel just dismisses the
     * dialog.
     */
    @Subscribe
    fun onBlockUser(event: BlockUserEvent) {
        ViewUtils.makeAlertDialog(view.activity, model.profile.name, R.string.block_text, R.string.block,
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                showWaitOverlay()
                model.blockUser()
            },
            R.string.cancel,
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            })
            .show()
    }

    /**
     * Started from the fragment with request code 1, so the result is delivered to the fragment
     * and not the activity; the profile travels as a Serializable extra.
     */
    @Subscribe
    fun onReportUser(event: ReportUserEvent) {
        val intent = Intent(view.activity, ReportActivity::class.java)
        intent.putExtra("report_type", "user")
        intent.putExtra("content_id", model.profile.pk.toString())
        intent.putExtra("profile", model.profile as Serializable)
        view.fragment.startActivityForResult(intent, 1)
    }

    /**
     * After a block, the dialog cannot be cancelled, and OK leaves the screen.
     */
    @Subscribe
    fun onBlockUserSuccess(event: BlockUserSuccessEvent) {
        closeWaitOverlay()

        ViewUtils.makeAlertDialog(
            view.activity,
            R.string.app_name,
            R.string.blocked_user_profile,
            android.R.string.ok,
            DialogInterface.OnClickListener { dialog, which ->
                view.activity.onBackPressed()
            }
        ).apply {
            setCancelable(false)
            show()
        }
    }

    /**
     * The latitude and longitude are forced non-null, so a residence location without coordinates
     * throws here.
     */
    @Subscribe
    fun onCurrentLocationClicked(event: CurrentLocationClickedEvent) {
        bus.post(ShowSearchResultsLocationEvent(SearchResultsModel.CURRENT_CITY_LOCATION, model.profile.residenceLocation.name,
            model.profile.residenceLocation.latitude!!, model.profile.residenceLocation.longitude!!))
    }

    /**
     * Same as the current-location search but for the native location, with the same non-null
     * coordinate requirement.
     */
    @Subscribe
    fun onHometownLocationClicked(event: HometownLocationClickedEvent) {
        bus.post(ShowSearchResultsLocationEvent(SearchResultsModel.HOMETOWN_LOCATION, model.profile.nativeLocation.name,
            model.profile.nativeLocation.latitude!!, model.profile.nativeLocation.longitude!!))
    }

    /**
     * Company and industry searches pass the entity pk along with its display name.
     */
    @Subscribe
    fun onCompanyClicked(event: CompanyClickedEvent) {
        bus.post(ShowSearchResultsCompanyIndustryEvent(SearchResultsModel.COMPANY, model.profile.company.pk,
            model.profile.company.displayName))
    }

    /**
     * Department and job title searches pass the profile's raw field value.
     */
    @Subscribe
    fun onDepartmentClicked(event: DepartmentClickedEvent) {
        bus.post(ShowSearchResultsJobFilterEvent(SearchResultsModel.JOB_DEPARTMENT, model.profile.jobDepartment))
    }

    @Subscribe
    fun onIndustryClicked(event: IndustryClickedEvent) {
        bus.post(ShowSearchResultsCompanyIndustryEvent(SearchResultsModel.INDUSTRY, model.profile.industry.pk,
            model.profile.industry.displayName))
    }

    @Subscribe
    fun onJobTitleClicked(event: JobTitleClickedEvent) {
        bus.post(ShowSearchResultsJobFilterEvent(SearchResultsModel.JOB_TITLE, model.profile.jobTitle))
    }

    /**
     * The overlay stays up through the profile reload that follows a successful unblock, and a
     * later DM result closes it.
     */
    @Subscribe
    fun onUnblockClicked(event: UnblockClickedEvent) {
        showWaitOverlay()
        model.unblockUser()
    }

    /**
     * Reloads the profile so onGetProfileSuccess redraws the screen without the blocked view.
     */
    @Subscribe
    fun onUnblocked(event: UserUnblockedEvent) {
        model.getUserProfile(model.profile.pk.toString())
    }

    /**
     * Closes the overlay opened by onUnblockClicked and shows the generic error.
     */
    @Subscribe
    fun onUnblockFailed(event: UserUnblockFailedEvent) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }

    /**
     * Shows the generic error when a followers page fails to load.
     */
    @Subscribe
    fun onFetchFollowersFailed(event: FetchFollowersFailedEvent) {
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }

    /**
     * Hands the loaded followers and following profiles to the view.
     */
    @Subscribe
    fun onFetchFollowersSuccess(event: GetFollowersSuccessEvent) {
        view.updateFollowersList(event.profiles)
    }

    /**
     * Reposts a tapped explore profile as ProfileClicked with its pk, name and image URL, so
     * another subscriber handles the navigation.
     */
    @Subscribe
    fun onOpenProfile(event: OpenExploreProfileEvent) {
        bus.post(ProfileClicked(event.profile.pk, event.profile.name, event.profile.profileImage.url))
    }

    /**
     * Same pattern as rafts: the followers page is advanced before refetching.
     */
    @Subscribe
    fun onLoadMoreFollowers(event: LoadMoreFollowersEvent) {
        model.incrementFollowersPage()
        model.getFollowersAndFollowing()
    }

    /**
     * Called by the presenter's owner to refresh a single raft in the view.
     */
    fun updateRaft(raft: Raft) {
        view.updateRaft(raft)
    }

    fun updateRaftsCount(raftsCount: Int) {
        view.updateRaftsCount(raftsCount)
    }

    /**
     * A null list or a false shouldShowNotificationsNudge hides the nudge; each call that shows it
     * also tracks it as viewed again.
     */
    fun setNudgeView(nudges: List<UserNudge>?) {
        if (nudges != null) {
            if (shouldShowNotificationsNudge(nudges)) {
                TrackNudge.trackNotificationsNudgeViewed(nudges)
                view.showNotificationsNudge()
            } else {
                view.hideNotificationsNudge()
            }
        } else {
            view.hideNotificationsNudge()
        }
    }

    /**
     * Lets the owner hide the nudge without re-checking the list.
     */
    fun hideNotificationsNudge() {
        view.hideNotificationsNudge()
    }
}
