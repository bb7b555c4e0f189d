/*
 * Loads notifications page by page for the current community and category filters, along with the
 * joined communities, the filter categories and a tooltip, and changes read and mute state. Most
 * requests go through call, which runs them on the IO scheduler, delivers on the main thread and
 * turns any error into NotificationsFailed. getTooltip subscribes itself and posts nothing on
 * failure. Filters are plain fields, so callers change them and then call resetPagination before
 * fetching again.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.GsonForceNull
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Notification
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.cacheservice.GsonCacheService
import com.dorralia.raftr.repository.notifications.NotificationsRepository
import com.dorralia.raftr.notifications.NotificationCategory
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.koin.java.KoinJavaComponent

/**
 * The user's notifications, paged and filtered by community and category; marking them all read,
 * snoozing them, and the notifications tooltip.
 */
class NotificationsModel : BaseFragmentModel() {

    class NotificationsReceived(val initialFetch: Boolean, val notifications: List<Notification>)
    class CommunitiesReceived(val communities: List<Community>)
    class TooltipReceived(val tooltip: Tooltip)
    class AllMarkedRead
    class MuteSaved
    class NotificationsFailed(val message: String?)

    var community: Community? = null
    var category: NotificationCategory? = null
    private var page = 1
    private var hasMore = true

    fun resetPagination() {
        page = 1
        hasMore = true
    }

    fun getNotifications() {
        if (!hasMore) return
        // Read before the request and before page advances, so the event still tells whether this
        // result was page 1 once the response arrives.
        val initialFetch = page == 1
        // community and category are read when the request is built; changing them later does not
        // affect a request already in flight.
        call(RaftrApiService.getInstance().getNotifications(page, LIMIT, community?.pk, category?.category)) {
            hasMore = it.links.next != null
            page++
            bus.post(NotificationsReceived(initialFetch, it.result))
        }
    }

    fun getCommunities() {
        // Only the first 50 joined communities are asked for; no further pages are fetched.
        call(RaftrApiService.getInstance().getJoinedCommunities(null, 1, 50)) { result: PagedResult<Community> ->
            bus.post(CommunitiesReceived(result.result))
        }
    }

    /** The categories to filter by, kept where the filter sheet reads them. */
    fun getCategories() {
        call(RaftrApiService.getInstance().getNotificationCategories()) {
            // Nothing is posted on success: the categories are only saved to the Gson cache under
            // the repository's key.
            KoinJavaComponent.get<GsonCacheService>(GsonCacheService::class.java).save(NotificationsRepository.NOTIFICATIONS_TYPES_CACHE, it)
        }
    }

    fun getTooltip(pk: Int) {
        compositeSubscription.add(RaftrApiService.getInstance().getTooltip(pk)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Tooltip>() {
                override fun onNext(tooltip: Tooltip) {
                    bus.post(TooltipReceived(tooltip))
                }
            }))
    }

    fun markAllRead() {
        // Passes the chosen community's pk, or null when no community is selected.
        call(RaftrApiService.getInstance().markAllNotificationsAsRead(community?.pk)) { bus.post(AllMarkedRead()) }
    }

    /** A null date lifts the snooze. */
    fun muteUntil(date: String?) {
        call(RaftrApiService.getInstance().patchOwnProfile(mapOf("notifications_muted_until" to GsonForceNull(date)))) {
            // The patched profile from the response replaces the stored own profile before
            // MuteSaved is posted, so handlers already see the new mute date.
            raftrData.setOwnProfile(it)
            bus.post(MuteSaved())
        }
    }

    private fun <T : Any> call(observable: Observable<T>, onResult: (T) -> Unit) {
        compositeSubscription.add(observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<T>() {
                override fun onNext(result: T) = onResult(result)
                override fun onError(e: Throwable) {
                    bus.post(NotificationsFailed(e.message))
                }
            }))
    }

    companion object {
        private const val LIMIT = 20
    }
}
