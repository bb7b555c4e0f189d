/*
 * Loads what the events map shows: either the community's events feed, filtered by dates, hot,
 * your rafts, interested, topics and map position, or the contents of one explore section, plus a
 * paged list of filter topics. Event and section requests share one paging state through load,
 * which allows one request at a time and drops answers that arrive after resetPagination. The
 * topic list keeps its own page and hasMore. Callers set the filters, call resetPagination, then
 * call getEvents or getSectionContent repeatedly; results go on the bus as the imported event
 * classes.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RelatedContent
import com.dorralia.raftr.api.entities.SectionContent
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.eventscomponent.GetTopicsForEventsSuccessEvent
import com.dorralia.raftr.events.eventsmap.EventsReceivedEvent
import com.dorralia.raftr.events.eventsmap.SectionPostsReceivedEvent
import com.dorralia.raftr.events.explore.SectionMixedContentReceivedEvent
import com.dorralia.raftr.events.explore.SectionRaftsReceivedEvent
import com.dorralia.raftr.storage.RaftrData
import com.google.android.gms.maps.model.LatLng
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * What the events map shows: the community's events with their filters (dates, hot, your rafts,
 * interested, topics, map area), or the content of an explore section. Results go on the bus.
 */
class EventsMapModel : BaseFragmentModel() {

    /**
     * When set, getSectionContent loads this section, and its apiUrl decides the endpoint.
     */
    var exploreSection: ExploreSection? = null
    /**
     * Used as the start date whenever sinceDate is null.
     */
    var initialSince: String? = null
    var sinceDate: String? = null
    var untilDate: String? = null
    var initialPost: Post? = null
    var getPublic: Int = 0
    /**
     * hot, yourRafts and interested are sent as 1 when true and as null when false.
     */
    var hot = false
    var yourRafts = false
    var interested = false
    /**
     * Its latitude and longitude go with event and explore post requests; with no position set,
     * both are sent as null.
     */
    var location: LatLng? = null
    /**
     * Sent as one comma-joined string, so the list [music, art] becomes music,art; null sends no
     * topic filter.
     */
    private var selectedTopics: List<String>? = null
    private var page = 1
    private var hasMore = true
    private var loading = false
    /**
     * Bumped by resetPagination, so load applies an answer only while the value captured at its
     * request is unchanged.
     */
    private var generation = 0
    private var topicsPage = 1
    private var hasMoreTopics = true

    /**
     * Exposes the model's raftrData store to callers.
     */
    val sharedPreferences: RaftrData get() = raftrData

    val relatedContent: RelatedContent? get() = exploreSection?.related

    override fun getOwnProfile(): Profile = raftrData.ownProfile

    fun setSelectedTopics(topics: List<String>?) {
        selectedTopics = topics
    }

    fun resetPagination() {
        page = 1
        hasMore = true
        loading = false
        // Clearing loading allows an immediate first-page request even if an older one is still
        // running; the new generation makes that older answer be ignored.
        generation++
    }

    fun resetTopicsPagination() {
        topicsPage = 1
        hasMoreTopics = true
    }

    /**
     * next reads the next link and post builds the bus event, so one paging routine serves three
     * different response types.
     */
    private fun <T : Any> load(source: Observable<T>, next: (T) -> String?, post: (T) -> Any) {
        // Calls made while a request runs, or after the last page, are dropped.
        if (!hasMore || loading) return
        loading = true
        val gen = generation
        compositeSubscription.add(source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<T>() {
                override fun onNext(t: T) {
                    if (gen != generation) return
                    loading = false
                    // For example, a page of 50 with a next link keeps hasMore true and moves page
                    // from 1 to 2, while a page without one stops paging until resetPagination.
                    hasMore = next(t) != null
                    page++
                    bus.post(post(t))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // A failure from before a reset leaves loading alone, since a newer request
                    // may be in flight.
                    if (gen == generation) loading = false
                }
            }))
    }

    /** Without dates the map starts from the date it was opened with. */
    fun getEvents() = load(
        RaftrApiService.getInstance().getEventsFeed(
            sinceDate ?: initialSince, untilDate, getPublic, if (hot) 1 else null, if (yourRafts) 1 else null,
            if (interested) 1 else null, selectedTopics?.joinToString(","), location?.latitude, location?.longitude, page, LIMIT,
        ),
        { it.links.next }, { EventsReceivedEvent(it.result) },
    )

    /** A section's posts, rafts, or mixed content, by the kind of its api url. */
    fun getSectionContent() {
        val section = exploreSection ?: return
        val api = RaftrApiService.getInstance()
        // A missing url becomes empty, matches neither path, and falls through to the
        // mixed-content request by section pk.
        val url = section.apiUrl.orEmpty()
        when {
            // The url is tested for /api/post/ first and for /api/raft/ second; the else branch
            // sends only the page, without LIMIT or position.
            url.contains("/api/post/") -> load(
                api.getExplorePosts(url, page, LIMIT, null, null, location?.latitude, location?.longitude),
                { it.links.next }, { SectionPostsReceivedEvent(it.result) },
            )
            url.contains("/api/raft/") -> load(
                api.getExploreRafts(url, page, LIMIT), { r: PagedResult<Raft> -> r.links.next }, { SectionRaftsReceivedEvent(it.result) },
            )
            else -> load(
                api.getSectionContent(section.pk, page), { c: SectionContent -> c.links.next },
                { SectionMixedContentReceivedEvent(it.result) },
            )
        }
    }

    fun getPostTopics() {
        // Topics page separately, so resetPagination leaves them untouched; resetTopicsPagination
        // starts them over.
        if (!hasMoreTopics) return
        compositeSubscription.add(RaftrApiService.getInstance().getFilterTopics(topicsPage)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Topic>>() {
                override fun onNext(response: PagedResult<Topic>) {
                    hasMoreTopics = response.links.next != null
                    // Advanced only after a successful page.
                    topicsPage++
                    bus.post(GetTopicsForEventsSuccessEvent(response.result))
                }
            }))
    }

    companion object {
        /**
         * This page size applies to events, section posts and section rafts.
         */
        private const val LIMIT = 50
    }
}
