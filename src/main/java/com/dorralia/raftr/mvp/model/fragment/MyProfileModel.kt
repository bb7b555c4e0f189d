/*
 * Loads the own profile's rafts and followers page by page, plus a short activity list, and posts
 * each result on the bus. Each list keeps its own page number and a has-more flag, set from
 * whether the response links a next page. resetPagination restarts both lists. A load for either
 * list does nothing once its flag is false or no profile pk is set.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Activity
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.userprofile.FetchFollowersFailedEvent
import com.dorralia.raftr.events.userprofile.GetFollowersSuccessEvent
import com.dorralia.raftr.events.userprofile.GetRaftsSuccessEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The own profile's rafts and followers, each paged. */
class MyProfileModel : BaseFragmentModel() {

    var profile: Profile? = null
    private var raftsPage = 1
    private var hasMoreRafts = true
    private var followersPage = 1
    private var hasMoreFollowers = true

    /**
     * True only until the first rafts page has arrived, since the page number rises after each
     * successful response.
     */
    val isFirstRaftsPage: Boolean
        get() = raftsPage == 1

    /**
     * Call before reloading from the top; otherwise a list that reached its end stays at its end.
     */
    fun resetPagination() {
        raftsPage = 1
        hasMoreRafts = true
        followersPage = 1
        hasMoreFollowers = true
    }

    fun getRafts() {
        val pk = profile?.pk ?: return
        if (!hasMoreRafts) return
        compositeSubscription.add(RaftrApiService.getInstance().getUserRafts(pk.toString(), raftsPage, LIMIT)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Raft>>() {
                override fun onNext(result: PagedResult<Raft>) {
                    // A response with no next link, such as page 2 of 2, turns hasMoreRafts false,
                    // so later getRafts calls return at once.
                    hasMoreRafts = result.links.next != null
                    bus.post(GetRaftsSuccessEvent(result.result))
                    raftsPage++
                }
            }))
    }

    fun getFollowers() {
        val pk = profile?.pk ?: return
        if (!hasMoreFollowers) return
        compositeSubscription.add(RaftrApiService.getInstance().getFollowersAndFollowing(pk, followersPage, LIMIT)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                override fun onNext(result: PagedResult<Profile>) {
                    hasMoreFollowers = result.links.next != null
                    // followersPage advances only on success; after a failure the same page is
                    // asked for again on the next call.
                    followersPage++
                    bus.post(GetFollowersSuccessEvent(result.result))
                }

                override fun onError(e: Throwable) {
                    bus.post(FetchFollowersFailedEvent())
                }
            }))
    }

    class ActivityReceived(val activity: List<Activity>)

    /** The latest few entries of the own activity, for the profile's activity section. */
    fun getActivity() {
        /**
         * Always asks for page 1 with ACTIVITY_LIMIT entries, so it neither uses nor changes the
         * paging state above.
         */
        val pk = profile?.pk ?: return
        compositeSubscription.add(RaftrApiService.getInstance()
            .getSectionActivity("https://restapi.app.example/api/user/$pk/activity/", null, 1, ACTIVITY_LIMIT)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Activity>>() {
                override fun onNext(result: PagedResult<Activity>) = bus.post(ActivityReceived(result.result))
            }))
    }

    companion object {
        private const val ACTIVITY_LIMIT = 3
        private const val LIMIT = 10
    }
}
