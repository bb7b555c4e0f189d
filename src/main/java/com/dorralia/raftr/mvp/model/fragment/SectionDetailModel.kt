/*
 * Loads one explore section's items page by page and handles joining, asking to join and leaving
 * the rafts it lists, posting every outcome on the bus. loadSectionContent picks the request from
 * the section. A non-dynamic section asks for its mixed content by pk. Otherwise the section's
 * apiUrl, or the apiUrl field when there is no section, is matched by path to activity, people or
 * rafts. fetch sets hasMore from each page's next link, but page moves only through incrementPage,
 * so the caller advances it after each page and resetPage starts over. Join and leave results also
 * update the raft list on the stored own profile.
 */
package com.dorralia.raftr.mvp.model.fragment

import android.content.Context
import com.dorralia.raftr.activity.ActivityFilterBottomSheetFragment
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Activity
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftRequest
import com.dorralia.raftr.api.entities.SectionContent
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.explore.JoinRaftSpotlightSuccessEvent
import com.dorralia.raftr.events.explore.JoinRequestRaftSpotlightSuccessEvent
import com.dorralia.raftr.events.explore.SectionActivityReceivedEvent
import com.dorralia.raftr.events.explore.SectionDetailFetchFailedEvent
import com.dorralia.raftr.events.explore.SectionMixedContentReceivedEvent
import com.dorralia.raftr.events.explore.SectionPeopleReceivedEvent
import com.dorralia.raftr.events.explore.SectionRaftsReceivedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftSuccessEvent
import com.dorralia.raftr.events.raftinfo.LeaveRaftFailedEvent
import com.dorralia.raftr.events.raftinfo.LeaveRaftSuccessEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

/**
 * Loads one explore section page by page: a static section's mixed content, or what its API URL
 * (or the URL given instead of a section) lists: rafts, people or activity. Also joins, asks to
 * join and leaves the rafts shown. Results go out on the bus.
 */
class SectionDetailModel : BaseFragmentModel() {

    var section: ExploreSection? = null
    var apiUrl: String? = null
    var isExploreView = false
    private var page = 1
    private var hasMore = true
    /**
     * Activity type id used as a filter; the ALL id means no filter and is sent as null.
     */
    private var filterByType = ActivityFilterBottomSheetFragment.ActivityType.ALL.id

    private val api get() = RaftrApiService.getInstance()

    fun incrementPage() {
        page++
    }

    fun resetPage() {
        page = 1
        hasMore = true
    }

    fun setFilterByType(filterType: Int) {
        filterByType = filterType
    }

    fun loadSectionContent() {
        if (!hasMore) return
        val section = section
        // A section whose type is null counts as non-dynamic here, since only isDynamic == true
        // skips this branch.
        if (section != null && section.sectionType?.isDynamic != true) {
            fetch(api.getSectionContent(section.pk, page), { it.links.next }) {
                bus.post(SectionMixedContentReceivedEvent(it.result))
            }
            return
        }
        // The section's own URL wins over the apiUrl field; with neither, the failure event is
        // posted and nothing is requested.
        val url = section?.apiUrl ?: apiUrl
        when {
            url == null -> bus.post(SectionDetailFetchFailedEvent())
            // Order matters: a URL containing both /activity and /api/user/, such as an activity
            // URL under a user path, is treated as activity.
            url.contains("/activity") -> {
                val type = filterByType.takeIf { it != ActivityFilterBottomSheetFragment.ActivityType.ALL.id }
                fetch(api.getSectionActivity(url, type, page, LIMIT), { it.links.next }) {
                    bus.post(SectionActivityReceivedEvent(it.result))
                }
            }
            // Paths with /api/user/ but no /activity list people; every other URL is loaded as a
            // list of rafts.
            url.contains("/api/user/") -> fetch(api.getExplorePeople(url, page, LIMIT), { it.links.next }) {
                bus.post(SectionPeopleReceivedEvent(it.result))
            }
            else -> fetch(api.getExploreRafts(url, page, LIMIT), { it.links.next }) {
                bus.post(SectionRaftsReceivedEvent(it.result))
            }
        }
    }

    private fun <T> fetch(request: Observable<T>, next: (T) -> String?, onPage: (T) -> Unit) {
        compositeSubscription.add(request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<T>() {
                override fun onNext(result: T & Any) {
                    // A page without a next link, such as the third of three, sets hasMore false,
                    // so loadSectionContent returns at once until resetPage.
                    hasMore = next(result) != null
                    onPage(result)
                }

                override fun onError(e: Throwable) {
                    bus.post(SectionDetailFetchFailedEvent())
                }
            }))
    }

    /** Joins [raftPk]; with a [position], the row at that position is the one to update. */
    fun joinRaft(raftPk: Int, position: Int? = null) {
        compositeSubscription.add(api.joinRaft(raftPk.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Raft>() {
                override fun onNext(raft: Raft) {
                    // Any stored entry with the same pk is dropped and the response is appended,
                    // so the list never holds the joined raft twice.
                    raftrData.ownProfile.myRafts = raftrData.ownProfile.myRafts.orEmpty().filter { it.pk != raft.pk } + raft
                    // With a position, the spotlight event names the row to update; without one,
                    // the plain join event is posted.
                    bus.post(if (position == null) JoinRaftSuccessEvent(raft) else JoinRaftSpotlightSuccessEvent(raft, position))
                }

                override fun onError(e: Throwable) {
                    bus.post(JoinRaftFailedEvent())
                }
            }))
    }

    fun leaveRaft(raftPk: String) {
        compositeSubscription.add(api.leaveRaft(raftPk)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    // Compares pks as strings because raftPk arrives as a String.
                    raftrData.ownProfile.myRafts = raftrData.ownProfile.myRafts.orEmpty().filter { it.pk.toString() != raftPk }
                    bus.post(LeaveRaftSuccessEvent())
                }

                override fun onError(e: Throwable) {
                    bus.post(LeaveRaftFailedEvent())
                }
            }))
    }

    fun sendRaftMembershipRequest(raft: Raft, position: Int, message: String?) {
        compositeSubscription.add(api.requestJoinRaft(raft.pk.toString(), message)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<RaftRequest>() {
                override fun onNext(request: RaftRequest) {
                    // The request pk is kept on the raft so cancelJoinRaftRequest can cancel by
                    // it; the last event argument is false here and true after a cancel.
                    raft.requestId = request.pk.toString()
                    bus.post(JoinRequestRaftSpotlightSuccessEvent(raft, position, false))
                }

                override fun onError(e: Throwable) {
                    bus.post(JoinRaftFailedEvent())
                }
            }))
    }

    fun cancelJoinRaftRequest(raft: Raft, position: Int) {
        // Uses the requestId already on the raft, such as the one stored by
        // sendRaftMembershipRequest; on success it is cleared to null.
        compositeSubscription.add(api.cancelJoinRaftRequest(raft.requestId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    raft.requestId = null
                    bus.post(JoinRequestRaftSpotlightSuccessEvent(raft, position, true))
                }

                override fun onError(e: Throwable) {
                    bus.post(JoinRaftFailedEvent())
                }
            }))
    }

    fun trackJoinedRaft(context: Context, raft: Raft) {
        // Reads the community names and analytics id from the own profile; both community names
        // are null when there is no active community.
        val profile: Profile = ownProfile
        Analytics.with(context).track(
            Track.createRaftJoinedTrack(
                profile.activeCommunity?.demographic?.name, profile.activeCommunity?.name,
                raft.name, raft.pk, profile.analyticsId, null
            )
        )
    }

    private companion object {
        const val LIMIT = 20
    }
}
