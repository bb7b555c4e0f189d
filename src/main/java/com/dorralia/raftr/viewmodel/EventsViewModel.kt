/*
 * Keeps a paged events feed and a separate timely list, publishing both through LiveData, for one
 * of three scopes: a raft, a chat room (channel) or the whole app. The scope is picked at each
 * call by whether raft is set, then channel, and it decides which RaftrData preferences supply and
 * store the topic, trending, interest and location filters. getEvents fetches one page on
 * Dispatchers.Default, appends it to an internal list and republishes that list, and
 * resetPagination restarts from page 1. updateFromRepository then patches the loaded list with
 * posts the repository reports as updated or deleted.
 */
package com.dorralia.raftr.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.mvp.presenter.fragment.EventsComponentPresenter
import com.dorralia.raftr.storage.RaftrData

import java.util.ArrayList
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EventsViewModel: ViewModel() {
    /**
     * Both holders are written only inside viewModelScope coroutines, which run on the main
     * dispatcher, so plain value assignment is used rather than postValue.
     */
    private val eventsMutable = MutableLiveData<List<Post>>()
    private val timelyContentMutable = MutableLiveData<List<Post>>()

    /**
     * Holds the accumulated pages of the current feed; this same list instance is what gets
     * published to eventsMutable, and updateFromRepository edits it in place.
     */
    private val events: MutableList<Post> = mutableListOf()
    var raft: Raft? = null
    var channel: Room? = null

    /**
     * chatRooms and public are forwarded unchanged to the repository query, while since and until
     * bound the date range and are reset by clearAllFilters.
     */
    var chatRooms: Int? = null
    /**
     * Gate for the interest filter: when false, getInterested sends null whatever the stored
     * preference is.
     */
    var interestedFlag = false
    var since: String? = null
    var until: String? = null
    private var `public`: Int? = null
    fun getPublic(): Int? = `public`
    fun setPublic(value: Int?) { `public` = value }


    /**
     * The current page that we should load
     */
    private var page: Int = 1

    /**
     * Used to know if we have more posts to load.
     */
    private var hasMore: Boolean = true

    /**
     * Used to get posts from repository
     */
    private var eventsJob: Job? = null

    private val raftrData: RaftrData = RaftrData(RaftrApplication.getRaftrApplication())

    var yoursFeed: Boolean = true
    /**
     * Collects every fetched post whose event has a location; it grows with each page and is
     * cleared only when a query returns zero results.
     */
    var locationsEvents: MutableList<Post> = mutableListOf()

    fun eventsLiveData(): LiveData<List<Post>> {
        return eventsMutable
    }

    fun timelyContentLiveData(): LiveData<List<Post>> {
        return timelyContentMutable
    }

    private suspend fun getEventsFromRepository(
            since: String?,
            until: String?,
            page: Int?,
            getPublic: Int?,
            raftPks: List<Int>?,
            topicsIds: List<String>?,
            trending: Int?,
            interested: Int?,
            chatRooms: Int?,
            latitude: Double?,
            longitude: Double?,
            miles: Int?,
            chatRoomId: Int?,
            fallbackToLatest: Int?
    ): PagedResult<Post>? {
        // The repository call runs off the main thread; a null result is ignored by both callers.
        return withContext(Dispatchers.Default) {
            Services.getPostsRepository().getEvents(since, until, page, getPublic, raftPks, topicsIds, trending, interested, chatRooms, latitude, longitude, miles, chatRoomId, fallbackToLatest)
        }
    }

    /**
     * Loads the next page with the current filters; once a response has no next link, further
     * calls do nothing until resetPagination sets hasMore back to true.
     */
    fun getEvents() {
        // Let's ensure we can load posts. Otherwise return
        // without doing anything.
        if (!hasMore) return
        // Cancelling the pending request keeps an older, slower response from appending its page
        // after a newer one.
        eventsJob?.cancel()
        eventsJob = viewModelScope.launch {

            // Arguments come from the active scope: with a raft set, raftPks is [raft.pk], filters
            // come from the raft-level preferences and fallbackToLatest is 1; with neither raft
            // nor channel it is null and app-level preferences are used.
            val results : PagedResult<Post>?

            results = getEventsFromRepository(since, until, page, `public`, raftPks(), getTopicsIds(), getTrending(), getInterested(), chatRooms, getLatitude(), getLongitude(), getMiles(), channel?.pk?.toInt(), raft?.let { 1 })
            if (results != null) {
                // An empty result republishes the existing list unchanged and clears the location
                // subset; page and hasMore are not advanced.
                if (results.count == 0) {
                    locationsEvents.clear()
                    eventsMutable.value = events
                } else {
                    // page advances before the list is extended, so after page 1 loads the next
                    // call asks for page 2; hasMore follows whether the response carries a next
                    // link.
                    page++
                    hasMore = results.links.next != null
                    // Only posts with an event location are copied into locationsEvents; the full
                    // page still goes into events below.
                    for (n in 0 until results.result.size) {
                        if (results.result[n].event.location != null) {
                            locationsEvents.add(results.result[n])
                        }
                    }
                    if (page == 1) events.clear()
                    events.addAll(results.result)
                    eventsMutable.value = events
                }
            }
        }
    }

    /**
     * Fetches events dated from 15 days ahead: called on the 1st of a month, since becomes the
     * 16th at 00:01:00.000, formatted with EventsComponentPresenter.DATE_FORMAT. Only page 1 is
     * requested, with the public argument 1 and none of the feed's scope or filters.
     */
    fun getTimelyContent() {
        val daysAfter15 = Calendar.getInstance()
        daysAfter15.add(Calendar.DAY_OF_YEAR, 15)
        daysAfter15[Calendar.HOUR_OF_DAY] = 0
        daysAfter15[Calendar.MINUTE] = 1
        // Clearing seconds and milliseconds makes every call on the same day produce the same
        // timestamp.
        daysAfter15.clear(Calendar.SECOND)
        daysAfter15.clear(Calendar.MILLISECOND)

        viewModelScope.launch {

            val results: PagedResult<Post>?

            results = getEventsFromRepository(EventsComponentPresenter.DATE_FORMAT.format(daysAfter15.getTime()), null, 1, 1, null, null, null, null, null, null, null, null, null, null)
            // Zero results publish an empty list rather than keeping the previous value, so
            // observers can clear their display.
            if (results != null) {
                if (results.count == 0) {
                    timelyContentMutable.value = ArrayList()
                } else {
                    timelyContentMutable.value = results.result
                }
            }
        }
    }

    /**
     * Wraps the raft pk in a one-element list, or returns null when no raft is set so no raft pk
     * is passed.
     */
    private fun raftPks(): List<Int>? {
        return raft?.let { listOf(it.pk) }
    }

    /**
     * Must be called before getEvents to reload from page 1, including after the last page has set
     * hasMore to false.
     */
    fun resetPagination() {
        events.clear()
        hasMore = true
        page = 1
    }

    /**
     * Removes the stored topic, trending, interest and location preferences for the active scope,
     * plus the app-level private-group filter, and drops the date bounds; the loaded list is
     * untouched.
     */
    fun clearAllFilters() {
        removeTopics()
        removeTrending()
        removeInterested()
        removePrivateGroups()
        removeLocation()
        since = null
        until = null
    }

    /**
     * Updated posts replace the entry with the matching key and deleted ones are removed, then the
     * list is republished; posts not currently loaded give position -1 and are skipped.
     */
    fun updateFromRepository() {
        viewModelScope.launch {
            // Let's check if we have updated posts
            Services.getPostsRepository().getUpdated().forEach { updated ->
                val position = events.getPostPosition(updated.key)
                if (position >= 0)
                    events[position] = updated.value
            }
            Services.getPostsRepository().getDeleted().forEach { deleted ->
                val position = events.getPostPosition(deleted.key)
                if (position >= 0)
                    events.removeAt(position)
            }

            eventsMutable.value = events
        }
    }

    /**
     * One-shot flag: the stored value is read and then reset to false, so a second call returns
     * false unless the repository sets it again in between.
     */
    fun shouldRefreshFeed(): Boolean {
        val refreshNeeded = Services.getPostsRepository().getRefreshFeed()
        Services.getPostsRepository().setRefreshFeed(false)
        return refreshNeeded
    }

    /**
     * Stores topics under the raft scope if a raft is set, else the chat scope if a channel is
     * set, else app level; the getters and remove methods use the same order, so raft and channel
     * must be set before any of them are called.
     */
    fun setTopicsIds(topics: List<String>) {
        if (raft != null) {
            raftrData.setRaftEventsFeedTopics(topics)
        } else if (channel != null) {
            raftrData.setChatEventsFeedTopics(topics)
        } else {
            raftrData.appLevelEventsFeedSelectedTopics = topics
        }
    }

    private fun getTopicsIds(): List<String>? {
        return if (raft != null) {
            raftrData.raftEventsFeedTopics
        } else if (channel != null) {
            raftrData.chatEventsFeedTopics
        } else {
            raftrData.appLevelEventsFeedSelectedTopics
        }
    }

    /**
     * Returns 1 only when interestedFlag is set and the active scope's stored interest filter is
     * on; otherwise null, so no interest value is passed.
     */
    private fun getInterested(): Int? {
        return if (interestedFlag) {
            (if (raft != null) {
                if (raftrData.raftEventsFeedInterestFilter) 1 else null
            } else if (channel != null) {
                if (raftrData.chatEventsFeedInterestFilter) 1 else null
            } else {
                if (raftrData.appLevelEventsFeedInterestFilter) 1 else null
            })
        } else null
    }

    /**
     * Maps the active scope's hot-sort preference to 1, or to null when it is off.
     */
    fun getTrending(): Int? {
        return (if (raft != null) {
            if (raftrData.raftEventsFeedHotSort) 1 else null
        } else if (channel != null) {
            if (raftrData.chatEventsFeedHotSort) 1 else null
        } else {
            if (raftrData.appLevelEventsFeedHotSort) 1 else null
        })
    }

    private fun getSavedLocation(): Location? {
        return if (raft != null) {
            raftrData.raftEventsFeedLocation
        } else if (channel != null) {
            raftrData.chatEventsFeedLocation
        } else {
            raftrData.appLevelEventsFeedLocation
        }
    }

    private fun getLatitude(): Double? {
        return getSavedLocation()?.latitude
    }

    private fun getLongitude(): Double? {
        return getSavedLocation()?.longitude
    }

    /**
     * A fixed radius of 100 is sent whenever the active scope has a saved location, so the radius
     * only ever accompanies a location.
     */
    private fun getMiles(): Int? {
        val location = getSavedLocation()
        return if (location != null) {
            100
        } else {
            null
        }
    }

    fun removeTopics() {
        if (raft != null) {
            raftrData.removeRaftEventsTopics()
        } else if (channel != null) {
            raftrData.removeChatEventsTopics()
        } else {
            raftrData.removeAppLevelEventsFeedTopics()
        }
    }

    private fun removeTrending() {
        if (raft != null) {
            raftrData.removeRaftEventsFeedHotSort()
        } else if (channel != null) {
            raftrData.removeChatEventsFeedHotSort()
        } else {
            raftrData.removeAppLevelEventsFeedHotSort()
        }
    }

    private fun removeInterested() {
        if (raft != null) {
            raftrData.removeRaftEventsFeedInterestFilter()
        } else if (channel != null) {
            raftrData.removeChatEventsFeedInterestFilter()
        } else {
            raftrData.removeAppLevelEventsFeedInterestFilter()
        }
    }

    /**
     * Unlike the other remove methods this one ignores the scope and clears the app-level
     * private-group filter.
     */
    private fun removePrivateGroups() {
        raftrData.removeAppLevelEventsFeedPrivateGroupFilter()
    }

    fun removeLocation() {
        if (raft != null) {
            raftrData.removeRaftEventsFeedLocation()
        } else if (channel != null) {
            raftrData.removeChatEventsFeedLocation()
        } else {
            raftrData.removeAppLevelEventsFeedLocation()
        }
    }
}
