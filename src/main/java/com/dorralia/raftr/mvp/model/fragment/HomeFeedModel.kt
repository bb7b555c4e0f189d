/*
 * Backs the home feed with network and Places calls whose results reach listeners only as events
 * posted on bus. Results are observed on the Android main thread, and each Rx subscription is
 * added to compositeSubscription. Filter flags live in raftrData, so they are read on each
 * request. Paging counters for topics and suggested locations persist between calls, and only the
 * matching reset method starts those lists again from page 1. To refresh a poll after voting or
 * removing a vote, setVotedPollPk must be called before the vote request.
 */
package com.dorralia.raftr.mvp.model.fragment

import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.body.CreatePostBody
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.events.FetchHomePostsFailedEvent
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.events.SendPostFailedEvent
import com.dorralia.raftr.events.create.SendPostYoursSuccessEvent
import com.dorralia.raftr.events.filtertopics.GetTopicFailedEvent
import com.dorralia.raftr.events.placeselector.CurrentPlacesFailedEvent
import com.dorralia.raftr.events.placeselector.CurrentPlacesResultEvent
import com.dorralia.raftr.events.placeselector.PredictionsResultEvent
import com.dorralia.raftr.events.posts.GetTopicsForPostsFeedEvent
import com.dorralia.raftr.events.posts.GetYoursPostsSuccessEvent
import com.dorralia.raftr.events.posts.PollDetailFetchedEvent
import com.dorralia.raftr.events.posts.PollVoteFailedEvent
import com.dorralia.raftr.events.posts.PostsSuggestedLocationsPageReceivedEvent
import com.dorralia.raftr.events.posts.PostsSuggestedLocationsReceivedEvent
import com.dorralia.raftr.events.raftinfo.SuggestedLocationsFailedEvent
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.NetworkUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Response
import timber.log.Timber
import java.util.ArrayList

class HomeFeedModel : HomeFeedBaseModel() {

    /**
     * Held only in this object; nothing here writes it to raftrData the way the filters are
     * written.
     */
    private var contextualCreateText: String? = null
    fun getContextualCreateText(): String? = contextualCreateText
    fun setContextualCreateText(text: String?) { contextualCreateText = text }

    fun getSharedPreferences(): RaftrData = raftrData

    /**
     * Created on the first Places call by initPlaces and reused by later calls.
     */
    private var placesClient: PlacesClient? = null

    /**
     * Poll to refetch after a vote change. getPollDetail sets it to -1 once the poll arrives, so
     * later calls send nothing until setVotedPollPk stores a new pk.
     */
    private var votedPollPk: Long = 0
    /**
     * Next suggested-locations page to request. hasMoreLocations turns false once a page comes
     * back without a next link.
     */
    private var locationsPage = 1
    private var hasMoreLocations = true

    /**
     * One autocomplete session token for the life of this model, shared by every findPlaces query.
     */
    private val autocompleteToken: AutocompleteSessionToken = AutocompleteSessionToken.newInstance()

    /**
     * Same paging scheme as the locations pair above, applied to filter topics.
     */
    private var hasMoreTopics = true
    private var topicsPage = 1

    /**
     * Both trending flags are cleared whenever a model is built, so trending never carries over.
     * The selected location in raftrData is kept.
     */
    init {
        raftrData.filterYoursPostTrending = false
        raftrData.filterPopularPostTrending = false
    }

    override fun getPosts() {
        // With a selected location, its coordinates are sent with radius 100. Without one,
        // latitude, longitude and radius are all null.
        val location = raftrData.selectedLocation

        val disposable = RaftrApiService.getInstance()
            .getFeedPosts(
                news = false,
                page = currentPage,
                raft = null,
                topics = selectedTopics,
                trending = if(raftrData.filterYoursPostTrending) 1 else 0,
                bookmarked = bookmarked,
                latitude = location?.latitude,
                longitude = location?.longitude,
                radius = if(location != null) 100 else null
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Post>>() {

                override fun onError(e: Throwable) {
                    bus.post(FetchHomePostsFailedEvent(e.message))
                }

                // The whole page is forwarded; the value of currentPage is not changed here.
                override fun onNext(response: PagedResult<Post>) {
                    bus.post(GetYoursPostsSuccessEvent(response))
                }

            })

        compositeSubscription.add(disposable)
    }

    override fun setTrending(trending: Boolean) {
        raftrData.filterYoursPostTrending = trending
    }

    fun createPost(text: String?) {
        // New posts always go to the default raft stored in raftrData.
        val body = CreatePostBody(raftrData.defaultRaft.pk)
        body.text = text

        val disposable = RaftrApiService.getInstance().createPost(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Response<Post>>() {

                override fun onError(e: Throwable) {
                    bus.post(SendPostFailedEvent(e.message))
                }

                // A response with an error status arrives here rather than in onError, so both
                // branches are needed; that case reports failure with an empty message.
                override fun onNext(response: Response<Post>) {
                    if (response.isSuccessful) {
                        bus.post(SendPostYoursSuccessEvent(response.body()))
                    } else {
                        bus.post(SendPostFailedEvent(""))
                    }
                }

            })

        compositeSubscription.add(disposable)
    }

    /**
     * Each condition matches one of the four fields that resetFilters clears.
     */
    override fun hasFilters(): Boolean =
        selectedTopics != null ||
        raftrData.filterYoursPostTrending ||
        bookmarked ||
        raftrData.selectedLocation != null

    override fun resetFilters() {
        raftrData.removeHomePostsTopics()
        raftrData.filterYoursPostTrending = false
        bookmarked = false
        raftrData.selectedLocation = null
    }

    fun updateMyRafts() {
        // Starts the page walk at page 1 with an empty accumulator.
        fetchJoinedRafts(1, ArrayList())
    }

    // Walks through all pages of joined rafts, then stores the collected list on the own profile.
    private fun fetchJoinedRafts(page: Int, joinedRafts: ArrayList<Raft>) {
        val disposable = RaftrApiService.getInstance().getMyRafts(page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Raft>>() {

                override fun onNext(response: PagedResult<Raft>) {
                    // The same list is handed to every page request, so rafts accumulate in page
                    // order.
                    joinedRafts.addAll(response.result)

                    if (response.links.next != null) {
                        fetchJoinedRafts(page + 1, joinedRafts)
                    } else {
                        // The profile is read, changed and assigned back so the change passes
                        // through the ownProfile setter. For example, three pages give three
                        // requests and one save, after the third.
                        val me = raftrData.ownProfile
                        me.myRafts = joinedRafts
                        raftrData.ownProfile = me
                    }
                }

                // Errors are dropped: a failure on any page leaves the stored profile unchanged
                // and discards the rafts already gathered.
                override fun onError(e: Throwable) {}

            })

        compositeSubscription.add(disposable)
    }

    /**
     * raft is used only in NotRaftMemberEvent when the vote is refused.
     */
    fun votePollOption(option: PollOptionRest, raft: Raft?) {
        val disposable = RaftrApiService.getInstance().votePollOption(option.pk)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {

                override fun onNext(result: ResponseBody) {
                    // The response body is ignored; the poll is fetched again to get its current
                    // state.
                    getPollDetail()
                }

                override fun onError(e: Throwable) {
                    val errorReason = NetworkUtils.getErrorType(e)

                    // Forbidden and NotMember both produce NotRaftMemberEvent. PollVoteFailedEvent
                    // is posted afterwards as well, so listeners receive two events in that case.
                    if (errorReason.first == NetworkUtils.ErrorReason.Forbidden ||
                        errorReason.first == NetworkUtils.ErrorReason.NotMember
                    ) {
                        bus.post(NotRaftMemberEvent(raft))
                    }

                    bus.post(PollVoteFailedEvent())
                }

            })

        compositeSubscription.add(disposable)
    }

    /**
     * Fetches the poll stored by setVotedPollPk, narrowing the pk to Int for the API call.
     */
    fun getPollDetail() {
        if (votedPollPk < 0) {
            return
        }

        val disposable = RaftrApiService.getInstance().getPoll(votedPollPk.toInt())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Poll>() {

                override fun onNext(response: Poll) {
                    // Clearing the pk means a second getPollDetail call without a new pk sends no
                    // request.
                    votedPollPk = -1
                    bus.post(PollDetailFetchedEvent(response))
                }

                // A failed fetch leaves votedPollPk set, so a later call tries again.
                override fun onError(e: Throwable) {}

            })

        compositeSubscription.add(disposable)
    }

    fun setVotedPollPk(pollPk: Long) {
        this.votedPollPk = pollPk
    }

    fun removeMyVote(myVote: PollOptionRest) {
        val disposable = RaftrApiService.getInstance().removeMyVote(myVote.pk)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {

                override fun onNext(result: ResponseBody) {
                    getPollDetail()
                }

                override fun onError(e: Throwable) {
                    val errorReason = NetworkUtils.getErrorType(e)

                    // Unlike votePollOption, only Forbidden is checked here, and no raft is at
                    // hand, so null is sent.
                    if (errorReason.first == NetworkUtils.ErrorReason.Forbidden) {
                        bus.post(NotRaftMemberEvent(null))
                    }

                    bus.post(PollVoteFailedEvent())
                }

            })

        compositeSubscription.add(disposable)
    }

    /**
     * Needed before reloading topics from the start. Without it, getPostTopics continues from the
     * last page reached, or returns at once after the last page.
     */
    fun resetTopicsPagination() {
        hasMoreTopics = true
        topicsPage = 1
    }

    /**
     * Loads one page per call.
     */
    fun getPostTopics() {
        if (!hasMoreTopics) {
            return
        }

        val disposable = RaftrApiService.getInstance()
            .getFilterTopics(topicsPage)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object: CustomDisposableObserver<PagedResult<Topic>>() {

                override fun onError(e: Throwable) {
                    bus.post(GetTopicFailedEvent(e.message))
                }

                override fun onNext(topics: PagedResult<Topic>) {
                    // Both counters change only on success, so a failed page is requested again on
                    // the next call.
                    hasMoreTopics = topics.links.next != null
                    topicsPage++

                    bus.post(GetTopicsForPostsFeedEvent(topics.result))
                }

            })

        compositeSubscription.add(disposable)
    }

    fun resetLocationsPagination() {
        locationsPage = 1
        hasMoreLocations = true
    }

    /**
     * Returns without a request once the last page has been received.
     */
    fun getSuggestedLocations() {
        if(!hasMoreLocations) {
            return
        }

        val disposable = RaftrApiService.getInstance()
            .getSuggestedLocations(page = locationsPage, 20)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<CommunityLocation>>() {

                override fun onError(e: Throwable) {
                    Timber.e(e)
                    bus.post(SuggestedLocationsFailedEvent())
                }

                override fun onNext(locations: PagedResult<CommunityLocation>) {
                    // The page number is read before it is incremented. On the first call page 1
                    // posts PostsSuggestedLocationsReceivedEvent and locationsPage becomes 2; the
                    // next call posts PostsSuggestedLocationsPageReceivedEvent.
                    if(locationsPage == 1)
                    {
                        bus.post(PostsSuggestedLocationsReceivedEvent(locations = locations.result))
                    } else{
                        bus.post(PostsSuggestedLocationsPageReceivedEvent(locations = locations.result))
                    }

                    locationsPage++
                    hasMoreLocations = locations.links.next != null
                }

            })

        compositeSubscription.add(disposable)
    }

    /**
     * The client is built from the first activity passed in; later activities reuse that same
     * client.
     */
    private fun initPlaces(activity: BaseActivity) {
        if (placesClient == null) {
            placesClient = Places.createClient(activity)
        }
    }

    fun findPlaces(activity: BaseActivity, query: String?) {
        initPlaces(activity)

        val request = FindAutocompletePredictionsRequest.builder()
            .setSessionToken(autocompleteToken)
            .setQuery(query)
            .build()

        // Not null here because initPlaces ran first. Only ApiException failures are logged, and
        // no failure event is posted for autocomplete searches.
        placesClient!!.findAutocompletePredictions(request)
            .addOnSuccessListener { result ->
                bus.post(PredictionsResultEvent(result.autocompletePredictions))
            }
            .addOnFailureListener { e ->
                if (e is ApiException) {
                    Log.e("Raftr", "Place not found: ${e.statusCode}")
                }
            }
    }

    fun getCurrentPlace(activity: BaseActivity?) {
        // A null activity throws here, before any request is built.
        initPlaces(activity!!)

        // Only these four fields are requested, so other place fields are not filled in the
        // returned likelihoods.
        val request = FindCurrentPlaceRequest.builder(listOf(
            Place.Field.ID, Place.Field.DISPLAY_NAME,
            Place.Field.LOCATION, Place.Field.FORMATTED_ADDRESS)
        ).build()

        placesClient!!.findCurrentPlace(request)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val response = task.result
                    bus.post(CurrentPlacesResultEvent(currentPlaces = response.placeLikelihoods))
                } else {
                    // Only ApiException failures post CurrentPlacesFailedEvent; any other failure
                    // posts nothing.
                    val exception = task.exception
                    if (exception is ApiException) {
                        Timber.e("Place not found: ${exception.statusCode}")
                        bus.post(CurrentPlacesFailedEvent(message = exception.message))
                    }
                }
            }
    }

}
