/*
 * Backs a raft's front page and makes its network calls: joining, asking to join or cancelling
 * that request, loading recent posts, invites and the join-request count, creating posts, building
 * share links and sending analytics. Each request runs on the io scheduler and delivers on the
 * Android main thread. It reports its outcome by posting an event on the bus instead of returning
 * a value, and its disposable goes into compositeSubscription. Most methods read the mutable raft
 * field with !!, so it must be set first, and successful join, request and cancel calls update
 * that raft in place.
 */
package com.dorralia.raftr.mvp.model.fragment

import android.content.Context

import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.PendingProductEmailResponse
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftInvite
import com.dorralia.raftr.api.entities.RaftRequest
import com.dorralia.raftr.api.entities.ShortUrlResult
import com.dorralia.raftr.api.entities.body.CreatePostBody
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.events.RaftFrozenErrorEvent
import com.dorralia.raftr.events.SendPostFailedEvent
import com.dorralia.raftr.events.ShortUrlSuccessEvent
import com.dorralia.raftr.events.create.SendPostYoursSuccessEvent
import com.dorralia.raftr.events.newpost.ContentCreationRestrictedEvent
import com.dorralia.raftr.events.raftfp.FetchRaftRecentPostsSuccessEvent
import com.dorralia.raftr.events.raftfp.GetRecentPostsFailedEvent
import com.dorralia.raftr.events.raftfp.JoinBannedRaftFailedEvent
import com.dorralia.raftr.events.raftfp.JoinBannedRaftRoomFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftRoomFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftSuccessEvent
import com.dorralia.raftr.events.raftfp.JoinRequestCancelledEvent
import com.dorralia.raftr.events.raftfp.JoinRequestSentEvent
import com.dorralia.raftr.events.raftfp.PendingProductEmailFailedEvent
import com.dorralia.raftr.events.raftfp.PendingProductEmailSuccessEvent
import com.dorralia.raftr.events.raftfp.UserIsInvitedEvent
import com.dorralia.raftr.events.raftinfo.ShareUrlFailedEvent
import com.dorralia.raftr.events.raftsettings.JoinRequestsReceivedEvent
import com.dorralia.raftr.events.raftsettings.RaftUpdateSuccessEvent
import com.dorralia.raftr.events.userprofile.ChangeActiveCommunityEvent
import com.dorralia.raftr.repository.RefreshRaftInfoEvent
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.NetworkUtils
import com.dorralia.raftr.utils.NotificationMatcher

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.net.URLEncoder

import okhttp3.ResponseBody

import org.json.JSONException

import retrofit2.HttpException
import retrofit2.Response

import timber.log.Timber

class RaftFrontPageModel : BaseFragmentModel() {

    /**
     * Current raft for the page. joinRaft replaces it with the server's copy, and the request and
     * cancel calls change its requestId and requestsCount in place. Methods using raft!! throw
     * NullPointerException while it is null.
     */
    var raft: Raft? = null
    var currentPhotoPath: String? = null
    var claimRequest = false
    var selectEventMedia = false
    var feature = 0
    var showPostsFeed = false
    var showEventsFeed = false
    var showChat = false
    var notificationType: NotificationMatcher.Type? = null

    /**
     * Written only by the raftInvitations getter, which stores the first invite from the response;
     * the private setter keeps outside code from changing it.
     */
    var raftInvite: RaftInvite? = null
        private set

    /**
     * Checked flags for the page. postsChecked becomes true when the recent-posts fetch finishes,
     * whether it succeeds or fails; eventsChecked changes only through setEventsChecked.
     */
    private var eventsChecked: Boolean = false
    private var postsChecked: Boolean = false

    /**
     * Builds a raft-joined track from the active community's demographic name, the community name,
     * the raft's name and pk, and the profile's analytics id, with null as the last argument.
     * Needs raft to be set.
     */
    fun trackJoinedRaft(context: Context) {
        val profile = ownProfile
        val track = Track.createRaftJoinedTrack(profile.activeCommunity.demographic.name,
                profile.activeCommunity.name, raft!!.name, raft!!.pk,
                profile.analyticsId, null)

        Analytics.with(context)
                .track(track)
    }

    /**
     * Same fields as the joined track, but reads ownProfile through the getter for each value
     * instead of caching it in a local.
     */
    fun trackConfirmRaftProduct(context: Context) {
        val track = Track.createRaftProductRequestTrack(ownProfile.activeCommunity.demographic.name,
                ownProfile.activeCommunity.name, raft!!.name, raft!!.pk,
                ownProfile.analyticsId, null)

        Analytics.with(context)
                .track(track)
    }

    fun trackCompleteRaftProduct(context: Context) {
        val profile = ownProfile
        val track = Track.createRaftProductCompleteTrack(profile.activeCommunity.demographic.name,
                profile.activeCommunity.name, raft!!.name, raft!!.pk,
                profile.analyticsId, null)

        Analytics.with(context)
                .track(track)
    }

    /**
     * On success the server's raft replaces the local one and RaftUpdateSuccessEvent is posted
     * before JoinRaftSuccessEvent. The joined-rafts list in the stored profile is then rebuilt, so
     * it includes the new raft. Every error goes through analyzeJoinError.
     */
    fun joinRaft() {
        val observer = RaftrApiService
                .getInstance()
                .joinRaft(raft!!.pk.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Raft>() {
                    override fun onNext(joinedRaft: Raft) {
                        raft = joinedRaft
                        bus.post(RaftUpdateSuccessEvent(joinedRaft))
                        bus.post(JoinRaftSuccessEvent(joinedRaft))
                        getAllJoinedRafts()
                    }

                    override fun onError(e: Throwable) {
                        analyzeJoinError(e)
                    }
                })
        compositeSubscription.add(observer)
    }

    /**
     * Starts paging at page 1 with an empty list, which fetchJoinedRafts fills.
     */
    fun getAllJoinedRafts() {
        fetchJoinedRafts(1, ArrayList())
    }

    /**
     * Recursive paging: each response's results are appended to the same list, and the next page
     * is requested while links.next is non-null. Only after the last page is the whole list
     * assigned to the stored profile's myRafts. For example, three pages lead to calls with pages
     * 1, 2 and 3 and one assignment after page 3. If any page fails, the pages already collected
     * are dropped and myRafts keeps its old value.
     */
    private fun fetchJoinedRafts(page: Int, joinedRafts: ArrayList<Raft>) {
        val observer = RaftrApiService.getInstance().getMyRafts(page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Raft>>() {
                    override fun onNext(pagedResult: PagedResult<Raft>) {
                        joinedRafts.addAll(pagedResult.result)
                        // Get next page
                        if (pagedResult.links.next != null) {
                            fetchJoinedRafts(page + 1, joinedRafts)
                        } else {
                            raftrData.ownProfile.myRafts = joinedRafts
                        }
                    }

                    // Failures here are only logged, since the join itself has already succeeded.
                    override fun onError(e: Throwable) {
                        Timber.e(e)
                    }
                })
        compositeSubscription.add(observer)
    }

    /**
     * On success the request's pk is saved as a string in raft.requestId, which
     * cancelJoinRaftRequest later sends back. requestsCount goes up by one, the page and raft info
     * are told through events, and the explore repository is flagged for an update.
     */
    fun sendRaftMembershipRequest(joinRaftMessage: String?) {
        val observer = RaftrApiService
                .getInstance()
                .requestJoinRaft(raft!!.pk.toString(), joinRaftMessage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<RaftRequest>() {
                    override fun onNext(raftRequest: RaftRequest) {
                        raft!!.requestId = raftRequest.pk.toString()
                        raft!!.requestsCount = raft!!.requestsCount + 1
                        bus.post(JoinRequestSentEvent(raft))
                        bus.post(RefreshRaftInfoEvent(raft!!.pk))
                        Services.exploreRepository.setUpdateNeeded(true)
                    }

                    override fun onError(e: Throwable) {
                        // An HTTP 403 posts JoinBannedRaftFailedEvent and stops there. Other HTTP
                        // codes go through analyzeJoinError. Any non-HTTP error, such as a
                        // transport failure, posts the generic JoinRaftFailedEvent.
                        if (e is HttpException) {
                            if (e.response()!!.code() == 403) {
                                bus.post(JoinBannedRaftFailedEvent())
                                return
                            }
                            analyzeJoinError(e)
                        } else {
                            bus.post(JoinRaftFailedEvent())
                        }
                    }
                })
        compositeSubscription.add(observer)
    }

    /**
     * Sends the raft's productLink. The success event carries the server response, and any error
     * posts PendingProductEmailFailedEvent.
     */
    fun sendPendingProductMail() {
        val observer = RaftrApiService
                .getInstance()
                .sendPendingProductEmail(raft!!.productLink)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PendingProductEmailResponse>() {
                    override fun onNext(emailResponse: PendingProductEmailResponse) {
                        bus.post(PendingProductEmailSuccessEvent(emailResponse))
                    }

                    override fun onError(e: Throwable) {
                        bus.post(PendingProductEmailFailedEvent())
                    }
                })
        compositeSubscription.add(observer)
    }

    /**
     * Returns the profile held in stored data; the tracking methods and the share URL depend on
     * it.
     */
    override fun getOwnProfile(): Profile {
        return raftrData.ownProfile
    }

    /**
     * Fetches only the first page of the raft's recent posts. postsChecked is set in both
     * callbacks, so hasCheckedPosts turns true whatever the outcome.
     */
    fun getRaftRecentPosts(raftPk: Int) {
        val observer = RaftrApiService.getInstance().getRaftRecentPosts(raftPk, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Post>>() {
                    override fun onNext(posts: PagedResult<Post>) {
                        postsChecked = true
                        bus.post(FetchRaftRecentPostsSuccessEvent(posts.result))
                    }

                    override fun onError(e: Throwable) {
                        postsChecked = true
                        Timber.e(e)
                        bus.post(GetRecentPostsFailedEvent())
                    }
                })
        compositeSubscription.add(observer)
    }

    /**
     * Picks an event from the error reason. Forbidden posts NotRaftMemberEvent, Other posts
     * JoinRaftRoomFailedEvent, and Frozen posts RaftFrozenErrorEvent with the raft's name. Any
     * other reason reads "detail" from the JSON in the pair's second element.
     */
    private fun analyzeJoinError(error: Throwable) {
        val errorType = NetworkUtils.getErrorType(error)
        if (errorType.first == NetworkUtils.ErrorReason.Forbidden) {
            bus.post(NotRaftMemberEvent(raft))
        } else if (errorType.first == NetworkUtils.ErrorReason.Other) {
            bus.post(JoinRaftRoomFailedEvent())
        } else if (errorType.first == NetworkUtils.ErrorReason.Frozen) {
            bus.post(RaftFrozenErrorEvent(raft!!.name))
        } else {
            try {
                val joinRaftMessage = errorType.second.getString("detail")
                // The first six characters of the detail are dropped before posting; a detail of
                // "abcdefXYZ" is posted as "XYZ".
                bus.post(JoinBannedRaftRoomFailedEvent(joinRaftMessage.substring(6)))
            } catch (e1: JSONException) {
                e1.printStackTrace()
                bus.post(JoinRaftRoomFailedEvent())
            }

        }
    }

    /**
     * Reading this property starts a network request and yields Unit. It returns at once, without
     * a request, when raft is null. A non-empty result keeps its first invite and posts
     * UserIsInvitedEvent; a null or empty result posts nothing, and errors are only logged.
     */
    val raftInvitations: Unit
        get() {
            if (raft == null) {
                return
            }
            val observer = RaftrApiService.getInstance()
                    .getRaftInvitations(raft!!.pk.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<PagedResult<RaftInvite>>() {
                        override fun onNext(pagedResult: PagedResult<RaftInvite>) {
                            if (pagedResult.result != null && !pagedResult.result.isEmpty()) {
                                raftInvite = pagedResult.result[0]
                                bus.post(UserIsInvitedEvent())
                            }
                        }

                        override fun onError(e: Throwable) {
                            Timber.e(e)
                        }
                    })
            compositeSubscription.add(observer)
        }

    /**
     * Sends the requestId saved by sendRaftMembershipRequest. On success it clears that id and
     * lowers requestsCount by one, then posts RefreshRaftInfoEvent before
     * JoinRequestCancelledEvent and flags the explore repository. Errors share analyzeJoinError
     * with joining.
     */
    fun cancelJoinRaftRequest() {
        val observer = RaftrApiService
                .getInstance()
                .cancelJoinRaftRequest(raft!!.requestId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    override fun onNext(responseBody: ResponseBody) {
                        raft!!.requestId = null
                        raft!!.requestsCount = raft!!.requestsCount - 1
                        bus.post(RefreshRaftInfoEvent(raft!!.pk))
                        bus.post(JoinRequestCancelledEvent(raft))
                        Services.exploreRepository.setUpdateNeeded(true)
                    }

                    override fun onError(e: Throwable) {
                        analyzeJoinError(e)
                    }
                })
        compositeSubscription.add(observer)
    }

    /**
     * Reading this property requests the raft's join requests with arguments 1 and 1. Only the
     * result's count is used, posted in JoinRequestsReceivedEvent; errors are only logged.
     */
    val raftJoinRequests: Unit
        get() {
            val observer = RaftrApiService.getInstance()
                    .getRaftJoinRequests(raft!!.pk.toString(), 1, 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<PagedResult<RaftRequest>>() {
                        override fun onNext(raftRequestsPagedResult: PagedResult<RaftRequest>) {
                            bus.post(JoinRequestsReceivedEvent(raftRequestsPagedResult.count))
                        }

                        override fun onError(e: Throwable) {
                            Timber.e(e)
                        }
                    })
            compositeSubscription.add(observer)
        }

    /**
     * Delegates to stored data; this model keeps no ban state of its own.
     */
    fun isBannedFromRaft(raftPk: Int?): Boolean {
        return raftrData.isBannedFromRaft(raftPk)
    }

    /**
     * The body carries the raft's pk plus the given text, which may be null.
     */
    fun createPost(postContent: String?) {
        val newPost = CreatePostBody(raft!!.pk)

        newPost.text = postContent

        val observer = RaftrApiService.getInstance().createPost(newPost)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Response<Post>>() {
                    // The call yields a Response wrapper, so a non-2xx reply arrives here and not
                    // in onError. On success the raft becomes the stored default raft and the post
                    // body is posted in the event.
                    override fun onNext(postResponse: Response<Post>) {
                        if (postResponse.isSuccessful) {
                            raftrData.setDefaultRaft(raft)
                            bus.post(SendPostYoursSuccessEvent(postResponse.body()))
                        } else {
                            try {
                                // A failed reply's error body is read and classified.
                                // ContentRestricted posts ContentCreationRestrictedEvent, and
                                // every other reason posts SendPostFailedEvent with an empty
                                // message.
                                val reasonPair = NetworkUtils.getErrorType(postResponse.code(), postResponse.errorBody()!!.string())

                                if (reasonPair.first == NetworkUtils.ErrorReason.ContentRestricted)
                                    bus.post(ContentCreationRestrictedEvent(raft!!))
                                else
                                    bus.post(SendPostFailedEvent(""))
                            } catch (exception: IOException) {
                                // Failing to read the error body ends the same way, with an
                                // empty-message failure event.
                                exception.printStackTrace()
                                bus.post(SendPostFailedEvent(""))
                            }

                        }
                    }

                    // Transport-level failures pass the exception's message, which can be null,
                    // into the failure event.
                    override fun onError(exception: Throwable) {
                        bus.post(SendPostFailedEvent(exception.message))
                    }
                })
        compositeSubscription.add(observer)
    }


    /**
     * The base URL comes from the passed-in RaftrData's active community, while the invite
     * parameters use the model's own raftrData profile.
     */
    fun getShareRaftUrl(sharedPreferences: RaftrData) {
        val basicUrl = sharedPreferences.ownProfile.activeCommunity.webClientUrl
        var shareUrl: String

        // Without a leaderPk the link is just base + "/raft/" + pk; pk 42 gives "<base>/raft/42".
        if (raft!!.leaderPk == null) {
            shareUrl = basicUrl + "/raft/" + raft!!.pk
        } else {
            // With a leaderPk, invited_by and utm_source both carry the own profile's pk, and
            // utm_term is the community name URL-encoded as UTF-8. Profile 7 in community "North
            // Side" gives
            // "<base>/raft/42/?invited_by=7&utm_source=7&utm_term=North+Side&utm_campaign=share",
            // since URLEncoder turns spaces into "+".
            shareUrl = basicUrl + "/raft/" +
                    raft!!.pk + "/" + "?invited_by=" +
                    raftrData.ownProfile.pk + "&utm_source=" +
                    raftrData.ownProfile.pk + "&utm_term=" +
                    URLEncoder.encode(raftrData.ownProfile.activeCommunity.name, "UTF-8") +
                    "&utm_campaign=share"
        }

        val observer = RaftrApiService
                .getInstance()
                .postShortUrl(shareUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ShortUrlResult>() {
                    override fun onNext(shortUrlResult: ShortUrlResult) {
                        // Posts through the BusProvider instance rather than the bus field. The
                        // event carries the model's raft as it is when the response arrives, not
                        // when the call started.
                        BusProvider.getInstance().post(ShortUrlSuccessEvent(shortUrlResult, this@RaftFrontPageModel.raft))
                    }

                    override fun onError(e: Throwable) {
                        BusProvider.getInstance().post(ShareUrlFailedEvent())
                    }
                })
        compositeSubscription.add(observer)
    }

    /**
     * Fetches the community by pk. The change event pairs it with the active community from the
     * profile at response time.
     */
    fun fetchCommunityDetail(communityPk: Int?) {
        val observer = RaftrApiService.getInstance().getCommunityDetail(communityPk)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Community>() {
                    override fun onNext(community: Community) {
                        bus.post(ChangeActiveCommunityEvent(community, getOwnProfile().activeCommunity))
                    }

                    override fun onError(e: Throwable) {

                    }
                })

        compositeSubscription.add(observer)
    }

    /**
     * Reads the stored profile's active community on each call, so it follows any later change to
     * the stored profile.
     */
    fun getActiveCommunity(): Community {
        return raftrData.ownProfile.activeCommunity
    }

    /**
     * True only after setEventsChecked(true); no fetch here sets it.
     */
    fun hasCheckedEvents(): Boolean {
        return eventsChecked
    }

    /**
     * True once getRaftRecentPosts has finished, or after setPostsChecked(true).
     */
    fun hasCheckedPosts(): Boolean {
        return postsChecked
    }

    fun setEventsChecked(eventsChecked: Boolean) {
        this.eventsChecked = eventsChecked
    }

    fun setPostsChecked(postsChecked: Boolean) {
        this.postsChecked = postsChecked
    }

    /**
     * Delegates removal of saved topics to stored data; nothing in this model holds topic state.
     */
    fun removeSavedTopics() {
        raftrData.removeTopicsData()
    }

}
