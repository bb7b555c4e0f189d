/*
 * Runs the network calls behind a search screen and its filter pickers. Each request method builds
 * a call from the filter fields, subscribes on an I/O thread, handles the reply on the main thread
 * and posts the outcome as an event on the bus instead of returning it. The eight main searches
 * share one page counter and one hasMore flag, and mode records which search loadMore should
 * repeat. Each picker list (companies, industries, communities, locations, topics, shared-by
 * people) keeps its own page, flag and reset method. Loaded rooms are kept so that join and cancel
 * replies can update the matching Room in place, and every Rx subscription is added to
 * compositeSubscription.
 */
package com.dorralia.raftr.mvp.model.fragment

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftRequest
import com.dorralia.raftr.api.entities.RaftResult
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.SearchResult
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.body.JoinPrivateChannelResponse
import com.dorralia.raftr.api.entities.body.SaveSearchHistoryBody
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.Company
import com.dorralia.raftr.api.entities.profile.Industry
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.FetchPeopleFailedEvent
import com.dorralia.raftr.events.FetchPeopleSuccessEvent
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.events.RaftFrozenErrorEvent
import com.dorralia.raftr.events.RoomInteractionSuccessEvent
import com.dorralia.raftr.events.SearchRaftsFailed
import com.dorralia.raftr.events.SearchRaftsSuccess
import com.dorralia.raftr.events.filtertopics.GetTopicFailedEvent
import com.dorralia.raftr.events.filtertopics.GetTopicsSuccessEvent
import com.dorralia.raftr.events.placeselector.CurrentPlacesFailedEvent
import com.dorralia.raftr.events.placeselector.CurrentPlacesResultEvent
import com.dorralia.raftr.events.placeselector.PredictionsResultEvent
import com.dorralia.raftr.events.posts.PollVoteFailedEvent
import com.dorralia.raftr.events.raftfp.JoinBannedRaftFailedEvent
import com.dorralia.raftr.events.raftfp.JoinBannedRaftRoomFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftRoomFailedEvent
import com.dorralia.raftr.events.raftinfo.SuggestLocationsPageSuccessEvent
import com.dorralia.raftr.events.raftinfo.SuggestLocationsSuccessEvent
import com.dorralia.raftr.events.raftinfo.SuggestedLocationsFailedEvent
import com.dorralia.raftr.events.search.FetchSharedByProfilesSuccessEvent
import com.dorralia.raftr.events.search.LikeMessageFailedEvent
import com.dorralia.raftr.events.search.LikeMessageSuccessEvent
import com.dorralia.raftr.events.search.PollVoteSuccessEvent
import com.dorralia.raftr.events.search.SearchCommunitiesSuccessEvent
import com.dorralia.raftr.events.search.SearchCompaniesSuccessEvent
import com.dorralia.raftr.events.search.SearchFailedEvent
import com.dorralia.raftr.events.search.SearchIndustriesSuccessEvent
import com.dorralia.raftr.events.search.SearchJoinRaftInteractionEvent
import com.dorralia.raftr.events.search.SearchMessagesFailedEvent
import com.dorralia.raftr.events.search.SearchMessagesSuccessEvent
import com.dorralia.raftr.events.search.SearchPMGFailedEvent
import com.dorralia.raftr.events.search.SearchPMGSuccessEvent
import com.dorralia.raftr.events.search.SearchPostsFailedEvent
import com.dorralia.raftr.events.search.SearchPostsSuccessEvent
import com.dorralia.raftr.events.search.SearchRoomsFailedEvent
import com.dorralia.raftr.events.search.SearchRoomsSuccessEvent
import com.dorralia.raftr.events.search.SearchSuccessEvent
import com.dorralia.raftr.events.search.SubFilterSearchFailedEvent
import com.dorralia.raftr.events.search.UpdatedJoinedRaftsEvent
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.NetworkUtils
import com.dorralia.raftr.utils.StatusChoices

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import okhttp3.ResponseBody

import org.json.JSONException

import retrofit2.HttpException
import retrofit2.Response

import timber.log.Timber

/**
 * Holds the current query and filter values as public mutable fields that callers set before
 * starting a search. Request methods read these fields at the moment they are called, so a change
 * only affects requests started afterwards.
 */
class SearchResultsModel : BaseFragmentModel() {

    /**
     * Free text sent by all eight main searches and stored by saveSearch. The picker lists use
     * their own companyQuery, industryQuery, communitiesQuery and sharedByQuery instead.
     */
    var query: String? = null
    var jobTitle: String? = null
    var jobDepartment: String? = null
    /**
     * Sent only by searchMessages and searchPosts. Cleared by resetSubFilters.
     */
    var sharedByPk: Int? = null
    /**
     * Passed to both searchMessages and searchPosts.
     */
    var bookmarked: Int? = null

    /**
     * Topic list sent by searchRafts, searchRooms and searchPosts. Cleared by resetSubFilters.
     */
    var selectedTopics: List<String>? = null
    /**
     * Accumulates every page delivered to searchRooms so that getRoom can find a room when a join
     * or cancel reply arrives. No method in this class clears it.
     */
    private var rooms: MutableList<Room>? = null
    /**
     * These Location objects are never sent to the API. Requests use only the separate latitude,
     * longitude and miles fields below, so callers must fill those as well.
     */
    var nativeLocation: Location? = null
    var residenceLocation: Location? = null
    var raftLocation: Location? = null
    var eventLocation: Location? = null
    /**
     * Pk of the poll that getPollDetail reloads after a vote or vote removal. A negative value
     * makes getPollDetail do nothing, and a successful reload sets it to -1.
     */
    var votedPollPk: Int = 0
    var votedPollMessagePk: Int = 0
    /**
     * Created once per model and reused by every findPlaces call, so all autocomplete requests
     * from this instance share one session token.
     */
    private val autocompleteToken: AutocompleteSessionToken = AutocompleteSessionToken.newInstance()
    /**
     * Holds the last main search that was started, as one of the SEARCH_* constants. loadMore uses
     * it to decide which search to call again.
     */
    var mode = SEARCH_RESULTS
    var locationsMode = 0
    var classYear: Int? = null
    var companyPk: Int? = null
    var industryPk: Int? = null
    var communityPk: Int? = null
    var chatroom: Int? = null
    var online: Int? = null
    var privateMessageGroup: Int? = null
    var raftStatus: Int? = null
    var interested: Int? = null
    var sinceDate: String? = null
    var untilDate: String? = null
    /**
     * Radius that searchRafts sends together with raftLocationLatitude and raftLocationLongitude.
     */
    var raftLocationMiles: Int? = null
    var residenceLocationLatitude: Double? = null
    var residenceLocationLongitude: Double? = null
    var nativeLocationLatitude: Double? = null
    var nativeLocationLongitude: Double? = null
    var raftLocationLatitude: Double? = null
    var raftLocationLongitude: Double? = null
    var eventLocationLatitude: Double? = null
    var eventLocationLongitude: Double? = null
    /**
     * Sent only by searchRafts, together with excludeMemberRafts.
     */
    var excludeSecretRafts: Boolean? = null
    var excludeMemberRafts: Boolean? = null

    /**
     * Shared by all eight main searches. Each success sets it from whether the reply has a next
     * link. Once it is false, every main search returns at once until resetPagination sets it back
     * to true.
     */
    private var hasMore = true
    /**
     * One-based page number for the next main search request. It is incremented only in onNext, so
     * after a failed request the next call asks for the same page again.
     */
    private var page = 1
    /**
     * Page size for the main searches and for the company and industry pickers. The communities,
     * locations, raft topics and shared-by calls pass a literal 20 instead, and getPostTopics
     * sends no size at all.
     */
    private val limit = 20

    /**
     * Query, page and flag for the company picker. They work like the main pagination but are
     * independent of it, and resetCompanyFilter or resetSubFilters restore them.
     */
    var companyQuery: String? = null
    private var companyPage = 1
    private var companyHasMore = true
    var industryQuery: String? = null
    private var industryPage = 1
    private var industryHasMore = true
    /**
     * Stays null until initPlaces creates it on the first getCurrentPlace or findPlaces call.
     */
    private var placesClient: PlacesClient? = null

    /**
     * The page number also decides which success event suggestedLocations posts: page 1 gets one
     * event and later pages get another.
     */
    private var locationsPage = 1
    private var hasMoreLocations = true

    private var sharedByPage = 1
    private var hasMoreSharedBy = true
    var sharedByQuery: String? = null

    private var communitiesHasMore = true
    private var communitiesPage = 1
    var communitiesQuery: String? = null

    private var hasMoreTopics = true
    private var topicsPage = 1

    /**
     * Exposes the raftrData store from the base model to callers.
     */
    val sharedPreferences: RaftrData
        get() = raftrData

    /**
     * Returns the stored own profile directly; no request is made.
     */
    override fun getOwnProfile(): Profile {
        return raftrData.ownProfile
    }

    /**
     * Call this before starting a new query or switching to another main search. Without it the
     * next call continues from the current page, or does nothing if the last reply had no next
     * link. For example, after three pages of people, page is 4, and a searchRafts call without a
     * reset would ask for rafts page 4.
     */
    fun resetPagination() {
        page = 1
        hasMore = true
    }

    /**
     * Repeats whichever main search last set mode. SEARCH_EVENTS maps to searchPosts(1, 0) and
     * SEARCH_POSTS to searchPosts(0, 0), so loadMore always asks for zero polls. An unknown mode
     * does nothing.
     */
    fun loadMore() {
        when (mode) {
            SEARCH_RESULTS -> search()
            SEARCH_PEOPLE -> searchUsers()
            SEARCH_RAFTS -> searchRafts()
            SEARCH_ROOMS -> searchRooms()
            SEARCH_PMG -> searchPMG()
            SEARCH_MESSAGES -> searchMessages()
            SEARCH_EVENTS -> searchPosts(1, 0)
            SEARCH_POSTS -> searchPosts(0, 0)
        }
    }

    /**
     * Sets mode before checking hasMore, so loadMore keeps pointing at this search even when it
     * has no more pages.
     */
    fun search() {
        mode = SEARCH_RESULTS

        if (!hasMore)
            return

        // Sends the general query with the shared page and limit, scoped by communityPk.
        val source = RaftrApiService.getInstance().search(query, page, limit, communityPk)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<SearchResult>>() {
                    // A failure only posts an event. Page and hasMore stay unchanged, so the same
                    // page can be asked for again.
                    override fun onError(e: Throwable) {
                        BusProvider.getInstance().post(SearchFailedEvent())

                    }

                    override fun onNext(obj: PagedResult<SearchResult>) {
                        // A missing links object and a missing next link are both treated as the
                        // last page.
                        hasMore = obj.links != null && obj.links.next != null
                        page++
                        BusProvider.getInstance().post(SearchSuccessEvent(obj.result))
                    }
                })
        // Adding the subscription to compositeSubscription ties it to the model's shared
        // subscription set.
        compositeSubscription.add(subscription)
    }

    /**
     * Sends every people filter in a fixed order, including class year, company, industry, both
     * location pairs and the job fields. The order must match what searchPeople expects, because
     * sharedByUsers reuses the same call.
     */
    fun searchUsers() {
        mode = SEARCH_PEOPLE

        if (!hasMore)
            return

        val source = RaftrApiService.getInstance().searchPeople(query,
                page, limit, classYear, companyPk, communityPk, industryPk,
                raftStatus, privateMessageGroup, online, residenceLocationLatitude,
                residenceLocationLongitude, nativeLocationLatitude, nativeLocationLongitude, jobDepartment, jobTitle)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                    override fun onError(e: Throwable) {
                        BusProvider.getInstance().post(FetchPeopleFailedEvent(e.message))
                    }

                    override fun onNext(obj: PagedResult<Profile>) {
                        // For example, a reply for page 2 with a next link sets hasMore to true
                        // and page to 3. A reply with no next link makes later calls return early.
                        hasMore = obj.links.next != null
                        page++
                        BusProvider.getInstance().post(FetchPeopleSuccessEvent(obj.result))
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * Raft search combines raftStatus, the raft location with its radius, the selected topics,
     * communityPk and the two exclusion flags.
     */
    fun searchRafts() {
        mode = SEARCH_RAFTS

        if (!hasMore)
            return
        val source = RaftrApiService.getInstance().searchRafts(query,
                page, limit, raftStatus, raftLocationLatitude,
                raftLocationLongitude, raftLocationMiles, selectedTopics,
                communityPk, excludeMemberRafts, excludeSecretRafts)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Raft>>() {
                    override fun onError(e: Throwable) {
                        BusProvider.getInstance().post(SearchRaftsFailed(e.message))

                    }

                    // The page of rafts is wrapped in a RaftResult before it is posted.
                    override fun onNext(result: PagedResult<Raft>) {
                        hasMore = result.links.next != null
                        page++
                        BusProvider.getInstance().post(SearchRaftsSuccess(RaftResult(result.result)))
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * Like the other main searches, but each page of rooms is also kept in rooms.
     */
    fun searchRooms() {
        mode = SEARCH_ROOMS

        if (!hasMore)
            return

        val source = RaftrApiService.getInstance().searchRooms(query, page,
                limit, selectedTopics, communityPk)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Room>>() {
                    override fun onError(e: Throwable) {
                        BusProvider.getInstance().post(SearchRoomsFailedEvent())

                    }

                    override fun onNext(result: PagedResult<Room>) {
                        // The first page's list becomes rooms, and later pages are appended to it.
                        // getRoom therefore searches every room loaded so far.
                        if (rooms != null) {
                            rooms!!.addAll(result.result)
                        } else {
                            rooms = result.result
                        }
                        hasMore = result.links.next != null
                        page++
                        BusProvider.getInstance().post(SearchRoomsSuccessEvent(result.result))
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * The results are Room objects, but unlike searchRooms they are not kept in rooms, so getRoom
     * cannot find them.
     */
    fun searchPMG() {
        mode = SEARCH_PMG
        if (!hasMore)
            return

        val source = RaftrApiService.getInstance().searchPMG(query,
                page, limit, communityPk)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Room>>() {
                    override fun onError(e: Throwable) {
                        BusProvider.getInstance().post(SearchPMGFailedEvent())
                    }

                    override fun onNext(result: PagedResult<Room>) {
                        hasMore = result.links.next != null
                        page++
                        BusProvider.getInstance().post(SearchPMGSuccessEvent(result.result))
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * Message search adds bookmarked, privateMessageGroup, sharedByPk and the sinceDate to
     * untilDate range to the query.
     */
    fun searchMessages() {
        mode = SEARCH_MESSAGES
        if (!hasMore)
            return

        val source = RaftrApiService.getInstance().searchMessages(query, page,
                limit, bookmarked, privateMessageGroup, sharedByPk, sinceDate, untilDate)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<MessageDetail>>() {
                    override fun onError(e: Throwable) {
                        BusProvider.getInstance().post(SearchMessagesFailedEvent())

                    }

                    override fun onNext(result: PagedResult<MessageDetail>) {
                        hasMore = result.links.next != null
                        page++
                        BusProvider.getInstance().post(SearchMessagesSuccessEvent(result.result))
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * The events flag chooses the mode and polls is passed through to the request. hasMore is
     * checked before mode is set, so when no pages remain mode keeps its earlier value.
     */
    fun searchPosts(events: Int, polls: Int) {
        if (!hasMore)
            return

        // For example, events = 1 sets SEARCH_EVENTS; any other value sets SEARCH_POSTS.
        mode = if (events == 1)
            SEARCH_EVENTS
        else
            SEARCH_POSTS
        val source = RaftrApiService.getInstance().searchPosts(query, page,
                limit, events, polls, interested,
                bookmarked, chatroom, privateMessageGroup, raftStatus, selectedTopics,
                eventLocationLatitude, eventLocationLongitude, sinceDate, untilDate, sharedByPk, communityPk)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Post>>() {
                    override fun onError(e: Throwable) {
                        BusProvider.getInstance().post(SearchPostsFailedEvent())
                    }

                    override fun onNext(result: PagedResult<Post>) {
                        hasMore = result.links.next != null
                        page++
                        BusProvider.getInstance().post(SearchPostsSuccessEvent(result.result))
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * Posts the URL to the short-URL endpoint. Both the reply and any error are discarded, and no
     * event is posted.
     */
    fun referralShortUrl(activity: BaseActivity, url: String?) {
        val subscription = RaftrApiService.getInstance().postShortUrl(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Any>() {
                    override fun onNext(obj: Any) {}

                    override fun onError(e: Throwable) {}
                })
        compositeSubscription.add(subscription)
    }

    /**
     * On success the server's profile replaces the stored own profile. Errors are ignored without
     * an event.
     */
    fun updateReferralLink(url: String?) {
        val subscription = RaftrApiService.getInstance().updateReferralLink(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Profile>() {
                    override fun onNext(obj: Profile) {
                        raftrData.ownProfile = obj
                    }

                    override fun onError(e: Throwable) {}
                })
        compositeSubscription.add(subscription)
    }

    /**
     * The content type and object id are sent only when both are present. For example, ("x", "",
     * 5) falls back to the two-argument body because contentType is empty. The reply is ignored.
     */
    fun saveSearch(searchType: String?, contentType: String?, objectId: Int?) {
        val body = if (!TextUtils.isEmpty(contentType) && objectId != null) {
            SaveSearchHistoryBody(query, searchType, contentType, objectId)
        } else {
            SaveSearchHistoryBody(query, searchType)
        }
        val subscriber = RaftrApiService.getInstance().saveSearchHistory(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Any>() {
                    override fun onNext(obj: Any) {}

                    override fun onError(e: Throwable) {}
                })
        compositeSubscription.add(subscriber)
    }

    /**
     * Success posts LikeMessageSuccessEvent with this pk and false, and failure posts
     * LikeMessageFailedEvent. Dislikes therefore reach the same subscribers as likes.
     */
    fun dislikeMessage(pk: Int) {
        val subscription = RaftrApiService.getInstance().dislikeChatMessageObservable(pk.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    override fun onError(e: Throwable) {
                        bus.post(LikeMessageFailedEvent())
                    }

                    override fun onNext(obj: ResponseBody) {
                        bus.post(LikeMessageSuccessEvent(pk, false))
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * A successful vote does not post anything directly. It calls getPollDetail, which reloads the
     * poll named by votedPollPk, so the caller must set votedPollPk before voting.
     */
    fun votePollOption(pollOptionPk: Int) {
        val subscription = RaftrApiService.getInstance().votePollOption(pollOptionPk)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    override fun onError(e: Throwable) {

                        // A Forbidden error posts NotRaftMemberEvent with no raft and then
                        // PollVoteFailedEvent as well. Any other error posts only the failure
                        // event.
                        if (NetworkUtils.getErrorType(e).first === NetworkUtils.ErrorReason.Forbidden) {
                            bus.post(NotRaftMemberEvent(null))
                        }
                        bus.post(PollVoteFailedEvent())
                    }

                    override fun onNext(result: ResponseBody) {
                        getPollDetail()
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * Mirrors votePollOption for removing a vote, including the same error events and the reload
     * through getPollDetail.
     */
    fun removeMyVote(pollOptionPk: Int) {
        val subscription = RaftrApiService.getInstance().removeMyVote(pollOptionPk)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    override fun onError(e: Throwable) {

                        if (NetworkUtils.getErrorType(e).first === NetworkUtils.ErrorReason.Forbidden) {
                            bus.post(NotRaftMemberEvent(null))
                        }
                        bus.post(PollVoteFailedEvent())
                    }

                    override fun onNext(result: ResponseBody) {
                        getPollDetail()
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * Fetches the poll after a vote change and posts it in PollVoteSuccessEvent. A failure posts
     * PollVoteFailedEvent, the same event used for a failed vote.
     */
    private fun getPollDetail() {
        // A negative pk means no reload is pending, so no request is made.
        if (votedPollPk < 0)
            return

        val subscription = RaftrApiService.getInstance().getPoll(votedPollPk)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Poll>() {
                    override fun onError(e: Throwable) {
                        bus.post(PollVoteFailedEvent())
                    }

                    override fun onNext(response: Poll) {
                        // Setting -1 marks the reload as done, so a later call without a new
                        // votedPollPk is skipped.
                        votedPollPk = -1
                        bus.post(PollVoteSuccessEvent(response))
                    }
                })

        compositeSubscription.add(subscription)
    }

    /**
     * These three reset methods each restore one picker's page to 1 and hasMore to true and drop
     * its query, without touching any selected filter value.
     */
    fun resetCompanyFilter() {
        companyHasMore = true
        companyPage = 1
        companyQuery = null
    }

    fun resetIndustryFilter() {
        industryHasMore = true
        industryPage = 1
        industryQuery = null
    }

    fun resetCommunitiesFilter() {
        communitiesHasMore = true
        communitiesPage = 1
        communitiesQuery = null
    }

    /**
     * Clears every filter value and the sub-filter paging. It leaves query, mode, the main page
     * and hasMore, and topicsPage and hasMoreTopics unchanged, so the main search usually also
     * needs resetPagination.
     */
    fun resetSubFilters() {
        companyHasMore = true
        companyPage = 1
        companyQuery = null

        industryHasMore = true
        industryPage = 1
        industryQuery = null

        classYear = null
        companyPk = null
        communityPk = null
        industryPk = null
        raftStatus = null
        privateMessageGroup = null
        online = null
        nativeLocationLatitude = null
        nativeLocationLongitude = null
        residenceLocationLatitude = null
        residenceLocationLongitude = null
        raftLocationLatitude = null
        raftLocationLongitude = null
        raftLocationMiles = null
        eventLocationLatitude = null
        eventLocationLongitude = null
        selectedTopics = null
        interested = null
        bookmarked = null
        chatroom = null
        sinceDate = null
        untilDate = null
        sharedByPk = null
        jobTitle = null
        jobDepartment = null
        nativeLocation = null
        residenceLocation = null
        raftLocation = null
        eventLocation = null
        locationsPage = 1
        hasMoreLocations = true
        hasMoreSharedBy = true
        sharedByPage = 1
        sharedByQuery = null
        communitiesHasMore = true
        communitiesPage = 1
        communitiesQuery = null
        excludeMemberRafts = null

    }

    /**
     * Pages through companies for the company picker using companyQuery. Success advances
     * companyPage, and failure posts the shared SubFilterSearchFailedEvent.
     */
    fun searchCompanies() {
        if (!companyHasMore) return

        val source = RaftrApiService.getInstance().searchCompanies(companyQuery, companyPage, limit)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Company>>() {
                    override fun onError(e: Throwable) {
                        BusProvider.getInstance().post(SubFilterSearchFailedEvent())

                    }

                    override fun onNext(result: PagedResult<Company>) {
                        companyHasMore = result.links.next != null
                        companyPage++
                        BusProvider.getInstance().post(SearchCompaniesSuccessEvent(result.result))
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * Same paging scheme as searchCompanies, applied to industries and using industryQuery.
     */
    fun searchIndustries() {
        if (!industryHasMore) return
        val source = RaftrApiService.getInstance().searchIndustries(industryQuery, industryPage, limit)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Industry>>() {
                    override fun onError(e: Throwable) {
                        BusProvider.getInstance().post(SubFilterSearchFailedEvent())

                    }

                    override fun onNext(result: PagedResult<Industry>) {
                        industryHasMore = result.links.next != null
                        industryPage++
                        BusProvider.getInstance().post(SearchIndustriesSuccessEvent(result.result))
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * Pages through the user's joined communities, filtered by communitiesQuery, 20 per page.
     */
    fun searchJoinedCommunities() {
        if (!communitiesHasMore) return

        val source = RaftrApiService.getInstance().getJoinedCommunities(communitiesQuery, communitiesPage, 20)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Community>>() {
                    override fun onError(e: Throwable) {
                        BusProvider.getInstance().post(SubFilterSearchFailedEvent())
                    }

                    override fun onNext(communitiesResult: PagedResult<Community>) {
                        communitiesHasMore = communitiesResult.links.next != null
                        communitiesPage++
                        BusProvider.getInstance().post(SearchCommunitiesSuccessEvent(communitiesResult.result))
                    }
                })
        compositeSubscription.add(subscription)
    }


    /**
     * Reading this Unit property starts a request, so every access is a call. It pages through
     * suggested locations until a reply has no next link.
     */
    val suggestedLocations: Unit
        get() {
            if (!hasMoreLocations) {
                return
            }

            val source = RaftrApiService.getInstance().getSuggestedLocations(locationsPage, 20)

            val subscription = source.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<PagedResult<CommunityLocation>>() {
                        override fun onError(e: Throwable) {
                            Timber.e(e)
                            bus.post(SuggestedLocationsFailedEvent())
                        }

                        override fun onNext(obj: PagedResult<CommunityLocation>) {
                            // The check runs before locationsPage is incremented. The first
                            // successful load posts SuggestLocationsSuccessEvent, and each later
                            // load posts SuggestLocationsPageSuccessEvent.
                            if (locationsPage == 1) {
                                bus.post(SuggestLocationsSuccessEvent(obj.result))
                            } else {
                                bus.post(SuggestLocationsPageSuccessEvent(obj.result))
                            }

                            locationsPage++
                            hasMoreLocations = obj.links.next != null
                        }
                    })
            compositeSubscription.add(subscription)
        }

    /**
     * Asks the Places client for the current place with four fields and posts the place
     * likelihoods. That list is null if the task result is null.
     */
    fun getCurrentPlace(activity: BaseActivity) {
        initPlaces(activity)

        val placeFields = listOf(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION, Place.Field.FORMATTED_ADDRESS)

        val request = FindCurrentPlaceRequest.builder(placeFields).build()
        // initPlaces has just set placesClient, so the non-null assertion holds here.
        placesClient!!.findCurrentPlace(request)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val response = task.result
                        bus.post(CurrentPlacesResultEvent(response?.placeLikelihoods))
                    } else {
                        val exception = task.exception
                        // Only an ApiException posts CurrentPlacesFailedEvent. Any other failure
                        // is dropped without an event.
                        if (exception is ApiException) {
                            Log.e("TAG", "Place not found: " + exception.statusCode)
                            bus.post(CurrentPlacesFailedEvent(exception.message))
                        }
                    }
                }
    }

    /**
     * The client is created from the first activity passed in and reused afterwards.
     * Places.createClient expects Places to have been initialised beforehand, and that does not
     * happen in this class.
     */
    private fun initPlaces(activity: BaseActivity) {
        if (placesClient == null) {
            placesClient = Places.createClient(activity)
        }
    }

    /**
     * Posts autocomplete predictions for the query using the shared session token. Failures are
     * only logged and post no event, so a listener waiting for PredictionsResultEvent hears
     * nothing.
     */
    fun findPlaces(activity: BaseActivity, query: String?) {
        initPlaces(activity)

        val request = FindAutocompletePredictionsRequest.builder()
                .setSessionToken(autocompleteToken)
                .setQuery(query)
                .build()

        val task = placesClient!!.findAutocompletePredictions(request)
        task.addOnSuccessListener { response ->
            bus.post(PredictionsResultEvent(response.autocompletePredictions))
        }.addOnFailureListener { exception ->
            if (exception is ApiException) {
                Log.e("Raftr", "Place not found: " + exception.statusCode)
            }
        }
    }

    /**
     * Restores paging for suggestedLocations so the next read fetches page 1 and posts the
     * first-page event again.
     */
    fun resetLocationsPagination() {
        locationsPage = 1
        hasMoreLocations = true
    }

    /**
     * topicsPage and hasMoreTopics are shared by getPostTopics and getRaftTopics, so reset them
     * before switching between the two lists.
     */
    fun resetTopicsPagination() {
        topicsPage = 1
        hasMoreTopics = true
    }

    /**
     * Requests filter topics by page only, without a page size, and advances the shared topics
     * paging on success.
     */
    fun getPostTopics() {
        if (!hasMoreTopics) {
            return
        }

        val source = RaftrApiService.getInstance().getFilterTopics(topicsPage)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Topic>>() {
                    override fun onError(e: Throwable) {
                        bus.post(GetTopicFailedEvent(e.message))
                    }

                    override fun onNext(topics: PagedResult<Topic>) {

                        hasMoreTopics = topics.links.next != null
                        topicsPage++

                        bus.post(GetTopicsSuccessEvent(topics.result))
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * Same paging as getPostTopics but for raft topics, 20 per page, advancing the same
     * topicsPage.
     */
    fun getRaftTopics() {
        if (!hasMoreTopics) {
            return
        }

        val source = RaftrApiService.getInstance().getRaftTopics(topicsPage, 20)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Topic>>() {
                    override fun onError(e: Throwable) {
                        bus.post(GetTopicFailedEvent(e.message))
                    }

                    override fun onNext(topics: PagedResult<Topic>) {

                        hasMoreTopics = topics.links.next != null
                        topicsPage++

                        bus.post(GetTopicsSuccessEvent(topics.result))
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * Reading this Unit property starts a request. It reuses searchPeople with sharedByQuery and
     * its own page, passing null for every filter except the eighth argument, 0, which fills the
     * slot where searchUsers passes raftStatus.
     */
    val sharedByUsers: Unit
        get() {
            if (!hasMoreSharedBy) return

            val source = RaftrApiService.getInstance().searchPeople(sharedByQuery, sharedByPage, 20,
                    null, null, null, null,
                    0, null, null, null, null,
                    null, null, null, null)

            val subscription = source.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                        override fun onError(e: Throwable) {
                            // A failure posts the same FetchPeopleFailedEvent that searchUsers
                            // uses, while success posts its own FetchSharedByProfilesSuccessEvent.
                            BusProvider.getInstance().post(FetchPeopleFailedEvent(e.message))
                        }

                        override fun onNext(obj: PagedResult<Profile>) {
                            hasMoreSharedBy = obj.links.next != null
                            sharedByPage++
                            BusProvider.getInstance().post(FetchSharedByProfilesSuccessEvent(obj.result))
                        }
                    })
            compositeSubscription.add(subscription)
        }

    fun resetSharedByPagination() {
        sharedByPage = 1
        hasMoreSharedBy = true
    }


    /**
     * Scans the stored rooms in order and returns the first with a matching pk, or null. It
     * expects searchRooms to have stored at least one page.
     */
    private fun getRoom(roomPk: Long): Room? {
        for (room in rooms!!) {
            if (room.pk == roomPk) {
                return room
            }
        }
        return null
    }

    /**
     * On success, clears the matching room's requestId and posts the updated room. The room must
     * be among the loaded rooms, and errors are ignored.
     */
    fun cancelRequest(requestId: String?, roomPk: Long) {
        val source = RaftrApiService.getInstance().cancelRequest(requestId)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Response<Void>>() {
                    override fun onNext(response: Response<Void>) {
                        val room = getRoom(roomPk)
                        room!!.requestId = null
                        BusProvider.getInstance().post(RoomInteractionSuccessEvent(room))
                    }

                    override fun onError(e: Throwable) {}
                })
        compositeSubscription.add(subscription)
    }

    /**
     * On success the local room's rank is set to MEMBER instead of being fetched again, and the
     * same Room object is posted.
     */
    fun joinRoom(roomPk: String) {
        val source = RaftrApiService.getInstance().joinChannel(roomPk)

        val subscription = source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    override fun onNext(response: ResponseBody) {
                        val room = getRoom(roomPk.toLong())
                        room!!.myRank = StatusChoices.MEMBER
                        BusProvider.getInstance().post(RoomInteractionSuccessEvent(room))
                    }

                    override fun onError(e: Throwable) {
                        BusProvider.getInstance().post(JoinRaftRoomFailedEvent())
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * Joining a private room creates a request rather than a membership. The room stays at rank
     * NONE and stores the pk of the returned request, which cancelRequest later sends back.
     */
    fun joinPrivateRoom(roomPk: String) {
        val subscription = RaftrApiService.getInstance().joinPrivateChannel(roomPk)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<JoinPrivateChannelResponse>() {
                    override fun onNext(response: JoinPrivateChannelResponse) {
                        val room = getRoom(roomPk.toLong())

                        room!!.myRank = StatusChoices.NONE
                        room.requestId = response.pk.toString()

                        BusProvider.getInstance().post(RoomInteractionSuccessEvent(room))
                    }

                    override fun onError(e: Throwable) {
                        BusProvider.getInstance().post(JoinRaftRoomFailedEvent())
                    }
                })

        compositeSubscription.add(subscription)
    }

    /**
     * Maps a join-related error to an event. Forbidden posts NotRaftMemberEvent with the raft,
     * Frozen posts the raft's name, and Other posts a generic failure. Every remaining reason
     * reads the "detail" string from the error's JSON, and a JSON failure falls back to the
     * generic event.
     */
    private fun analyzeJoinError(e: Throwable, raft: Raft) {
        val reason = NetworkUtils.getErrorType(e)
        when (reason.first) {
            NetworkUtils.ErrorReason.Forbidden -> bus.post(NotRaftMemberEvent(raft))
            NetworkUtils.ErrorReason.Frozen -> bus.post(RaftFrozenErrorEvent(raft.name))
            NetworkUtils.ErrorReason.Other -> bus.post(JoinRaftRoomFailedEvent())
            // The server's "detail" text is posted without its first six characters
            else -> try {
                bus.post(JoinBannedRaftRoomFailedEvent(reason.second!!.getString("detail").substring(6)))
            } catch (e1: JSONException) {
                e1.printStackTrace()
                bus.post(JoinRaftRoomFailedEvent())
            }

        }
    }

    /**
     * On success the passed Raft is changed in place: requestId is cleared and requestsCount drops
     * by one, for example from 3 to 2. The same object is then posted.
     */
    fun cancelJoinRaftRequest(raft: Raft) {
        val subscription = RaftrApiService.getInstance().cancelJoinRaftRequest(raft.requestId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    override fun onError(e: Throwable) {
                        analyzeJoinError(e, raft)
                    }

                    override fun onNext(obj: ResponseBody) {
                        raft.requestId = null
                        raft.requestsCount--

                        bus.post(SearchJoinRaftInteractionEvent(raft))
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * A 403 posts JoinBannedRaftFailedEvent and stops. Other HTTP errors go through
     * analyzeJoinError, and any non-HTTP error posts JoinRaftFailedEvent.
     */
    fun sendRaftMembershipRequest(message: String?, raft: Raft) {
        val subscription = RaftrApiService.getInstance().requestJoinRaft(raft.pk.toString(), message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<RaftRequest>() {
                    override fun onError(e: Throwable) {
                        if (e is HttpException) {
                            if (e.response()!!.code() == 403) {
                                bus.post(JoinBannedRaftFailedEvent())
                                return
                            }

                            analyzeJoinError(e, raft)

                        } else {
                            bus.post(JoinRaftFailedEvent())
                        }

                    }

                    // On success, stores the new request's pk and adds one to requestsCount on the
                    // caller's Raft, for example 0 becomes 1.
                    override fun onNext(obj: RaftRequest) {
                        raft.requestId = obj.pk.toString()
                        raft.requestsCount++
                        bus.post(SearchJoinRaftInteractionEvent(raft))
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * Reads the community and organisation names from the own profile's activeCommunity, so that
     * profile and its demographic must be set before calling.
     */
    fun trackJoinedRaft(context: Context?, raft: Raft) {
        val profile = raftrData.ownProfile

        val communityName = profile.activeCommunity.demographic.name
        val organizationName = profile.activeCommunity.name
        val raftName = raft.name
        val raftPk = raft.pk
        val userId = profile.analyticsId

        val track = Track.createRaftJoinedTrack(communityName, organizationName, raftName, raftPk, userId, null)
        Analytics.with(context).track(track)
    }

    /**
     * Errors go through analyzeJoinError with the raft passed in. On success, the Raft returned by
     * the server, which shadows the parameter, is what updateMyRafts receives.
     */
    fun joinRaft(raft: Raft) {
        val subscription = RaftrApiService.getInstance().joinRaft(raft.pk.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Raft>() {
                    override fun onError(e: Throwable) {
                        analyzeJoinError(e, raft)

                    }

                    override fun onNext(raft: Raft) {
                        updateMyRafts(raft)
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * Starts the joined-rafts walk at page 1 with an empty list that collects every page.
     */
    fun updateMyRafts(raft: Raft) {
        fetchJoinedRafts(raft, 1, ArrayList())
    }

    // Walks all pages of the joined rafts before storing them on the own profile
    internal fun fetchJoinedRafts(raft: Raft, page: Int, joinedRafts: ArrayList<Raft>) {
        // Each page is a separate request that starts the next one from its own onNext. If any
        // page fails, the walk stops with only a log entry: the profile keeps its old list and no
        // event is posted.
        val subscription = RaftrApiService.getInstance().getMyRafts(page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Raft>>() {
                    override fun onError(e: Throwable) {
                        Timber.e(e)
                    }

                    override fun onNext(obj: PagedResult<Raft>) {
                        // The same list is passed to every recursive call, so it gathers all pages
                        // in order.
                        joinedRafts.addAll(obj.result)
                        if (obj.links.next != null) {
                            fetchJoinedRafts(raft, page + 1, joinedRafts)
                        } else {
                            // Only after the last page is the full list written to the own
                            // profile.
                            raftrData.ownProfile.myRafts = joinedRafts

                            // The self-assignment runs the ownProfile setter again after myRafts
                            // has been replaced.
                            raftrData.ownProfile = raftrData.ownProfile
                            // Posts the joined list and then the raft from the join reply. Both
                            // events come only after all pages have loaded.
                            bus.post(UpdatedJoinedRaftsEvent(joinedRafts))
                            bus.post(SearchJoinRaftInteractionEvent(raft))
                        }
                    }
                })
        compositeSubscription.add(subscription)
    }

    companion object {
        const val JOB_TITLE = 200
        const val JOB_DEPARTMENT = 201
        const val COMPANY = 202
        const val INDUSTRY = 203
        const val CLASS_YEAR = 204

        const val CURRENT_CITY_LOCATION = 100
        const val HOMETOWN_LOCATION = 101
        const val RAFT_LOCATION = 102
        const val EVENT_LOCATION = 103


        /**
         * Mode values for the mode field, which loadMore uses to pick the main search to call
         * again.
         */
        const val SEARCH_RESULTS = 0
        const val SEARCH_PEOPLE = 1
        const val SEARCH_RAFTS = 2
        const val SEARCH_ROOMS = 3
        const val SEARCH_PMG = 4
        const val SEARCH_MESSAGES = 5
        const val SEARCH_EVENTS = 6
        const val SEARCH_POSTS = 7
    }
}
