/*
 * Runs a raft's front page. initialize either reuses the raft already in the model or loads it
 * from the API, with the request on the io scheduler and the result on the main thread. It then
 * shows the header and asks the host fragment, cast to FragmentCallbacks, to add the chat, events,
 * posts and channels tabs. Joining branches on the raft's state into claim, cancel request,
 * request dialog, invite-only error or direct join. Each of these is answered by bus events that
 * close the wait overlay and update the header and tabs. Camera, gallery and GIF choices lead to
 * the post composer in this raft. clearDisposable disposes the raft request and unregisters the
 * inner bus listener.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.ContactUsActivity
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.composer.PostComposerActivity
import com.dorralia.raftr.events.explore.JoinRaftEvent
import com.dorralia.raftr.events.raftfp.JoinBannedRaftFailedEvent
import com.dorralia.raftr.events.raftfp.JoinBannedRaftRoomFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftRoomFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftSuccessEvent
import com.dorralia.raftr.events.raftfp.JoinRequestCancelledEvent
import com.dorralia.raftr.events.raftfp.JoinRequestSentEvent
import com.dorralia.raftr.events.raftfp.UserIsInvitedEvent
import com.dorralia.raftr.events.raftinfo.ShareUrlFailedEvent
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.fragments.ShowPostsTabEvent
import com.dorralia.raftr.giphy.GiphyLibrary
import com.dorralia.raftr.mvp.model.fragment.RaftFrontPageModel
import com.dorralia.raftr.mvp.view.fragment.RaftFrontPageView
import com.dorralia.raftr.repository.RefreshRaftInfoEvent
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException

/**
 * A raft's front page: loads the raft, shows its header, lets the host fragment build the tabs
 * ([FragmentCallbacks]) and runs joining (join, ask to join, cancel the request, claim an unclaimed
 * raft through a message to the community's team), sharing and posting media into the raft.
 */
class RaftFrontPagePresenter(
    private val model: RaftFrontPageModel,
    private val view: RaftFrontPageView,
    activityPresenter: BasePresenter?,
    private val callbackRaftClaimed: (Raft) -> Unit,
    private val callbackUnclaimedRaftViewed: () -> Unit,
    private val callbackJoinRequested: (Raft) -> Unit,
    private val callbackJoinRequestRemoved: (Raft) -> Unit,
    private val callbackRaftJoined: (Raft) -> Unit,
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /** What the host fragment does with the raft's tabs. */
    interface FragmentCallbacks {
        /**
         * The last flag on the posts and events tabs is passed as false from this presenter.
         */
        fun addPostsTab(raft: Raft, url: String, enablePin: Boolean, selectTab: Boolean, enableBookmarked: Boolean)
        fun addEventsTab(raft: Raft, enablePin: Boolean, selectTab: Boolean, enableInterested: Boolean)
        fun addChatTab(raft: Raft)
        fun addChannelsTab(raft: Raft)
        fun setRaftSegmentsTabs()
        fun refreshTabs()
    }

    /**
     * A getter evaluated on each use. The cast throws ClassCastException if the view's fragment
     * does not implement FragmentCallbacks.
     */
    private val fragmentCallbacks get() = view.fragment as FragmentCallbacks
    /**
     * Holds the raft request from initialize. It is cleared in clearDisposable.
     */
    private val disposables = CompositeDisposable()
    private var sharedPreferences: RaftrData? = null
    private var giphyLibrary: GiphyLibrary? = null

    /**
     * Runs at construction, before the later property initializers, so raftChanges is registered
     * after the listeners are wired. The join button passes a null source.
     */
    init {
        view.initListeners({ onJoinRaftClicked(null) }, { shareRaft() })
    }

    /**
     * A change to this raft made on another screen (leaving it on its info page, a join request)
     * comes while this page waits in the back stack, off the bus: the raft is loaded anew when the
     * page shows again.
     */
    private val raftChanges = object {
        // The listener object is registered with BusProvider as soon as the presenter is built and
        // is unregistered in clearDisposable. Only an event for the raft currently in the model
        // sets the flag.
        @Subscribe
        fun onRefreshRaftInfo(event: RefreshRaftInfoEvent) {
            if (event.raftPk == model.raft?.pk) needsRefresh = true
        }
    }.also { BusProvider.register(it) }

    /**
     * Until this is set, a share tap does nothing.
     */
    fun setSharedPreferences(sharedPreferences: RaftrData) {
        this.sharedPreferences = sharedPreferences
    }

    /** A raft without a leader can be claimed by whoever reaches it first. */
    private fun isClaimable(raft: Raft) = raft.leaderPk == null && !raft.isFollowing

    /**
     * The feature and feed flags are stored first. setUpTabs, which runs when the raft arrives,
     * reads showEventsFeed and showPostsFeed to choose the tab to select.
     */
    fun initialize(
        raftPk: Int, raftFeature: Int, showPosts: Boolean, showEvents: Boolean,
        notificationType: NotificationMatcher.Type?, showChat: Boolean, callbackRaftLoaded: (Raft) -> Unit
    ) {
        model.feature = raftFeature
        model.showPostsFeed = showPosts
        model.showEventsFeed = showEvents
        model.showChat = showChat
        model.notificationType = notificationType
        val loaded = model.raft
        // A recreated view of the same raft reuses what was loaded; the tabs are kept by the host.
        if (loaded != null && loaded.pk == raftPk && !needsRefresh) {
            view.showRaft(loaded, isClaimable(loaded))
            callbackRaftLoaded(loaded)
            // On this path only the segment tabs are set again. The four tabs are not added a
            // second time, and the feed flags are not consumed.
            fragmentCallbacks.setRaftSegmentsTabs()
            return
        }
        // The loading view is replaced when onNext calls showRaft. onError only shows the default
        // error dialog.
        view.showLoading()
        disposables.add(RaftrApiService.getInstance().getRaft(raftPk)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Raft>() {
                override fun onNext(raft: Raft) {
                    // needsRefresh is cleared only when a fresh raft arrives. After a failed load
                    // it stays set, so the next initialize fetches again.
                    needsRefresh = false
                    model.raft = raft
                    view.showRaft(raft, isClaimable(raft))
                    callbackRaftLoaded(raft)
                    // The unclaimed-viewed callback fires on each successful load of a claimable
                    // raft. It does not fire on the reuse path above.
                    if (isClaimable(raft)) callbackUnclaimedRaftViewed()
                    if (!raft.isFollowing) model.raftInvitations
                    setUpTabs(raft)
                }

                override fun onError(e: Throwable) {
                    ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
                }
            }))
    }

    private fun setUpTabs(raft: Raft) {
        // Pinning is enabled for every rank other than NONE and MEMBER.
        val enablePin = raft.myRank != Raft.UserRank.NONE && raft.myRank != Raft.UserRank.MEMBER
        with(fragmentCallbacks) {
            // The events tab is selected when showEventsFeed is set, and the posts tab when
            // showPostsFeed is. If both are set, both select calls are made in this order.
            addChatTab(raft)
            addEventsTab(raft, enablePin, model.showEventsFeed, false)
            addPostsTab(raft, getRaftsPostsUrl(raft.pk), enablePin, model.showPostsFeed, false)
            addChannelsTab(raft)
            refreshTabs()
        }
        // Both flags are consumed after a tab setup. A later setUpTabs, for example after joining,
        // then adds the tabs without selecting one.
        model.showEventsFeed = false
        model.showPostsFeed = false
    }

    /**
     * Posts endpoint for one raft. The query includes crossposts and public posts, excludes
     * events, orders by descending pin and filters by raftPk.
     */
    fun getRaftsPostsUrl(raftPk: Int): String =
        "https://restapi.example/api/post/?crosspost=1&public=1&events=0&order_by=-pin&raft_id=$raftPk"

    fun handleCollapsing(isHome: Boolean) {
        view.setHeaderExpanded(isHome)
    }

    fun navigateToRaftPosts() {
        bus.post(ShowPostsTabEvent())
    }

    // region joining

    @Subscribe
    fun onJoinRaftEvent(event: JoinRaftEvent) {
        // A join posted from elsewhere runs the same path as the header button, but only for the
        // raft shown here.
        if (event.raft.pk == model.raft?.pk) onJoinRaftClicked(null)
    }

    /** The header's join button (or the join page of the chat tab). */
    fun onJoinRaftClicked(@Suppress("UNUSED_PARAMETER") source: View?) {
        // Nothing happens before the raft has loaded. The when takes the first matching case. A
        // claimable raft goes to the claim flow whatever its membership, and a pending request
        // wins over the request dialog. Example: an unfollowed raft with a leader and requestId
        // set leads to the cancel confirmation.
        val raft = model.raft ?: return
        when {
            // The claim goes to the community's team first; once sent, the host reserves the spot.
            isClaimable(raft) -> view.fragment.startActivityForResult(
                Intent(view.activity, ContactUsActivity::class.java).putExtra("raft", raft), RaftFrontPageFragment.CLAIM_REQ)
            // A followed raft needs no action from the button.
            raft.isFollowing -> {}
            // A pending request, meaning a non-empty requestId, is cancelled only after the user
            // confirms.
            !TextUtils.isEmpty(raft.requestId) ->
                confirm(view.activity.getString(R.string.cancel_raft_join_request_message)) {
                    showWaitOverlay()
                    model.cancelJoinRaftRequest()
                }
            // BY_REQUEST opens the message dialog. Invite-only and by-invitation rafts reach the
            // direct join only when model.raftInvite is set; otherwise they get the invite-only
            // error.
            raft.membership == Raft.MembershipType.BY_REQUEST -> showRequestDialog()
            (raft.membership == Raft.MembershipType.INVITE_ONLY || raft.membership == Raft.MembershipType.BY_INVITATION) &&
                model.raftInvite == null ->
                ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.private_raft_message_invite_only))
            else -> {
                // The overlay stays up until JoinRaftSuccessEvent or one of the four join failure
                // events closes it.
                showWaitOverlay()
                model.trackJoinedRaft(view.activity)
                model.joinRaft()
            }
        }
    }

    /** Joins an unclaimed raft as the one claiming it. */
    fun reserveUnclaimedRaftSpot() {
        // claimRequest is set before joining, so onJoinRaftSuccessEvent treats the answer as a
        // claim. onJoinFailed clears it again.
        model.claimRequest = true
        showWaitOverlay()
        model.trackConfirmRaftProduct(view.activity)
        model.joinRaft()
    }

    /**
     * Also reached from onJoinRaftSuccessEvent. It redraws the header from model.raft and runs
     * setUpTabs again, which selects a tab only if a feed flag is still set.
     */
    fun onJoinRaftSuccess() {
        val raft = model.raft ?: return
        view.showRaft(raft, isClaimable(raft))
        callbackRaftJoined(raft)
        setUpTabs(raft)
    }

    /**
     * Cancel has no listener, so only Yes runs the action.
     */
    private fun confirm(message: String, onYes: () -> Unit) {
        AlertDialog.Builder(view.activity)
            .setMessage(message)
            .setPositiveButton(R.string.yes) { _, _ -> onYes() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The dialog view is inflated without a parent and read only when Request is pressed. The
     * typed text, which may be empty, goes to the model as the request message.
     */
    private fun showRequestDialog() {
        val dialogView = view.activity.layoutInflater.inflate(R.layout.view_request_join_raft_dialog, null)
        AlertDialog.Builder(view.activity)
            .setView(dialogView)
            .setPositiveButton(R.string.request) { _, _ ->
                showWaitOverlay()
                model.sendRaftMembershipRequest(dialogView.findViewById<EditText>(R.id.request_input).text.toString())
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    @Subscribe
    fun onJoinRaftSuccessEvent(event: JoinRaftSuccessEvent) {
        closeWaitOverlay()
        // The event's raft replaces the model's, because onJoinRaftSuccess redraws from
        // model.raft.
        model.raft = event.raft
        // For a claim, the flag is cleared first. The pending product mail is sent only when the
        // joined raft has a non-empty productLink. callbackRaftClaimed fires before the normal
        // joined handling, which also calls callbackRaftJoined.
        if (model.claimRequest) {
            model.claimRequest = false
            if (!event.raft.productLink.isNullOrEmpty()) model.sendPendingProductMail()
            callbackRaftClaimed(event.raft)
        }
        onJoinRaftSuccess()
    }

    @Subscribe
    fun onJoinRequestSent(event: JoinRequestSentEvent) {
        closeWaitOverlay()
        // A null raft still closes the overlay but leaves the button and callback untouched.
        // Cancellation below follows the same rule.
        val raft = event.raft ?: return
        view.setJoinButton(raft, false)
        callbackJoinRequested(raft)
    }

    @Subscribe
    fun onJoinRequestCancelled(event: JoinRequestCancelledEvent) {
        closeWaitOverlay()
        val raft = event.raft ?: return
        view.setJoinButton(raft, false)
        callbackJoinRequestRemoved(raft)
    }

    @Subscribe
    fun onUserInvited(event: UserIsInvitedEvent) {
        // The button is redrawn from the model's raft. Nothing happens before it has loaded.
        model.raft?.let { view.setJoinButton(it, false) }
    }

    /**
     * Every join failure closes the overlay and drops a pending claim, so a later plain join is
     * not taken for a claim.
     */
    private fun onJoinFailed(message: String) {
        closeWaitOverlay()
        model.claimRequest = false
        ViewUtils.showErrorDialog(view.activity, message)
    }

    @Subscribe
    fun onJoinRaftFailed(event: JoinRaftFailedEvent) = onJoinFailed(view.activity.getString(R.string.oops_default_message))

    @Subscribe
    fun onJoinRaftRoomFailed(event: JoinRaftRoomFailedEvent) = onJoinFailed(view.activity.getString(R.string.oops_default_message))

    @Subscribe
    fun onJoinBannedRaftFailed(event: JoinBannedRaftFailedEvent) = onJoinFailed(view.activity.getString(R.string.oops_default_message))

    /**
     * Only the banned-room failure shows the event's own message. The other three use the default
     * text.
     */
    @Subscribe
    fun onJoinBannedRaftRoomFailed(event: JoinBannedRaftRoomFailedEvent) = onJoinFailed(event.message)

    // endregion

    private fun shareRaft() {
        // Sharing needs both sharedPreferences and a loaded raft. Of the answers, only
        // ShareUrlFailedEvent is handled in this presenter.
        val preferences = sharedPreferences ?: return
        if (model.raft == null) return
        model.getShareRaftUrl(preferences)
    }

    @Subscribe
    fun onShareUrlFailed(event: ShareUrlFailedEvent) {
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }

    // region media posted into the raft (results come back to the host fragment as request 808)

    fun openCamera() {
        // The photo path is stored before the camera starts, because the result returns later and
        // onPictureTaken reads model.currentPhotoPath. If the file cannot be created, the
        // IOException shows an error and no camera opens.
        try {
            val file = ImagePicker.createImageFile(view.activity)
            model.currentPhotoPath = file.absolutePath
            view.fragment.startActivityForResult(ImagePicker.createTakePhotoIntent(view.activity, file), MEDIA_REQ)
        } catch (e: IOException) {
            ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
        }
    }

    fun openGallery() {
        // Like the camera, the gallery result goes to the host fragment under MEDIA_REQ.
        view.fragment.startActivityForResult(ImagePicker.createPickPhotoOrVideoIntent(), MEDIA_REQ)
    }

    fun openGiphy() {
        // The GiphyLibrary is kept in a field while its picker is open. An empty URL from the
        // listener is ignored; any other is parsed into a Uri and sent to onMediaSelected.
        giphyLibrary = GiphyLibrary().also {
            it.start(object : GiphyLibrary.Listener {
                override fun onGiphySelected(url: String) {
                    if (url.isNotEmpty()) onMediaSelected(Uri.parse(url))
                }
            }, "GIPHY_API_KEY_PLACEHOLDER", view.activity.supportFragmentManager)
        }
    }

    fun onPictureTaken() {
        // Nothing happens if no camera file path was recorded.
        val path = model.currentPhotoPath ?: return
        onMediaSelected(Uri.fromFile(File(path)))
    }

    /** Opens the composer in this raft with the photo, video or GIF. */
    fun onMediaSelected(uri: Uri) {
        // The composer opens in contextual raft-post mode with the media Uri and model.raft, which
        // is null if no raft has loaded. Its result comes back under COMPOSER_REQ.
        val intent = Intent(view.activity, PostComposerActivity::class.java)
        intent.putExtra("contextual_flag", true)
        intent.putExtra("contextual_type", "contextual_raft_post")
        intent.putExtra("raft", model.raft)
        intent.putExtra("new_post_type", "new_media_post")
        intent.putExtra("media_uri", uri)
        view.fragment.startActivityForResult(intent, COMPOSER_REQ)
    }

    // endregion

    /** The header shows no video; the tabs pause and resume their own. */
    fun resumeVideo() {}

    fun pauseVideo() {}

    /**
     * Disposes the pending raft request and unregisters raftChanges before the base cleanup. After
     * this, changes made on other screens no longer set needsRefresh.
     */
    override fun clearDisposable() {
        disposables.clear()
        BusProvider.unregister(raftChanges)
        super.clearDisposable()
    }

    /**
     * Request codes under which the host fragment receives media picker and composer results.
     */
    private companion object {
        const val MEDIA_REQ = 808
        const val COMPOSER_REQ = 402
    }
}
