/*
 * Runs the notifications list. init shows the view, requests communities, categories and the
 * tutorial tooltip, then starts a first load. Every community or category change stores the filter
 * on the model and calls reload. reload shows the loading view, resets paging and fetches from the
 * first page, while load-more fetches further pages without a reset. The model answers with its
 * nested event classes on the bus. Mark-all-read and mute requests are followed by a reload or by
 * closing the overlay.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.entities.Notification
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.LoadMoreNotificationsEvent
import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.events.RefreshNotificationsEvent
import com.dorralia.raftr.events.notifications.ClearNotificationTypeEvent
import com.dorralia.raftr.events.notifications.FilterCommunityEvent
import com.dorralia.raftr.events.notifications.FilterNotificationCategoryEvent
import com.dorralia.raftr.events.notifications.MarkAllReadEvent
import com.dorralia.raftr.events.notifications.ResetCommunityEvent
import com.dorralia.raftr.events.notifications.SetMuteUntil
import com.dorralia.raftr.mvp.model.fragment.NotificationsModel
import com.dorralia.raftr.mvp.view.fragment.NotificationsView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/**
 * The notifications list: filters, paging, mark-all-read and snooze. An unread notification opened is
 * marked clicked here; the event [callbackReadStatusUpdated] builds is sent to analytics.
 */
class NotificationsPresenter(
    private val model: NotificationsModel,
    private val view: NotificationsView,
    activityPresenter: BasePresenter?,
    private val callbackReadStatusUpdated: (Notification?) -> Track,
    private val callbackCategoryRequested: (String) -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /** Posted by a notification row to show its options (mute its category, ...). */
    class ShowNotificationOptionsEvent(val notification: Notification)

    /**
     * The three side requests are independent of the list. Their answers arrive as
     * CommunitiesReceived and TooltipReceived, and reload starts the list load last.
     */
    fun init() {
        view.initView()
        model.getCommunities()
        model.getCategories()
        model.getTooltip(TooltipData.NOTIFICATION_TUTORIAL.pk)
        reload()
    }

    fun getOwnProfile(): Profile = model.getOwnProfile()

    /**
     * Paging is reset before fetching, so the answer starts a new first page. Filter changes, the
     * refresh event and a completed mark-all-read all come through here.
     */
    private fun reload() {
        view.showLoadingView()
        model.resetPagination()
        model.getNotifications()
    }

    /**
     * No reset here, so the model continues from the pages already loaded.
     */
    @Subscribe
    fun onLoadMore(event: LoadMoreNotificationsEvent) = model.getNotifications()

    @Subscribe
    fun onRefresh(event: RefreshNotificationsEvent) = reload()

    @Subscribe
    fun onMarkAllRead(event: MarkAllReadEvent) = model.markAllRead()

    /**
     * The wait overlay stays up until MuteSaved or NotificationsFailed closes it.
     */
    @Subscribe
    fun onMuteUntil(event: SetMuteUntil) {
        showWaitOverlay()
        model.muteUntil(event.muteUntil)
    }

    @Subscribe
    fun onFilterCommunity(event: FilterCommunityEvent) {
        // The model filter is set before reload, so the first page already uses the new community.
        // The view only shows the choice.
        model.community = event.community
        view.setUpSelectedCommunity(event.community)
        reload()
    }

    /**
     * Clearing sets the model filter to null and reloads. The view's selected community is not
     * reset here.
     */
    @Subscribe
    fun onResetCommunity(event: ResetCommunityEvent) {
        model.community = null
        reload()
    }

    @Subscribe
    fun onFilterCategory(event: FilterNotificationCategoryEvent) {
        // Same order as the community filter: set the model, show the choice, reload from page
        // one.
        model.category = event.notificationCategory
        view.setUpSelectedNotificationType(event.notificationCategory)
        reload()
    }

    @Subscribe
    fun onClearCategory(event: ClearNotificationTypeEvent) {
        model.category = null
        reload()
    }

    /**
     * Only unread notifications change. clicked is set on the event's notification object itself,
     * the adapters redraw, and the analytics event built by callbackReadStatusUpdated is sent. A
     * notification already viewed triggers nothing.
     */
    @Subscribe
    fun onNotificationClicked(event: NotificationClickedEvent) {
        if (!event.notification.viewed) {
            event.notification.clicked = true
            view.notifyAdapters()
            Analytics.with(view.activity).track(callbackReadStatusUpdated(event.notification))
        }
    }

    @Subscribe
    fun onShowNotificationOptions(event: ShowNotificationOptionsEvent) =
        view.showNotificationOptions(event.notification, callbackCategoryRequested)

    /**
     * The view receives the initialFetch flag together with the batch, after the loading view is
     * hidden.
     */
    @Subscribe
    fun onNotificationsReceived(event: NotificationsModel.NotificationsReceived) {
        view.hideLoadingView()
        view.processNotifications(event.initialFetch, event.notifications)
    }

    @Subscribe
    fun onCommunitiesReceived(event: NotificationsModel.CommunitiesReceived) = view.setCommunities(event.communities)

    @Subscribe
    fun onTooltipReceived(event: NotificationsModel.TooltipReceived) = view.showTooltip(event.tooltip)

    /**
     * Tracks with a null notification for the mark-all case of callbackReadStatusUpdated, then
     * reloads so the list shows the new read state.
     */
    @Subscribe
    fun onAllMarkedRead(event: NotificationsModel.AllMarkedRead) {
        Analytics.with(view.activity).track(callbackReadStatusUpdated(null))
        reload()
    }

    @Subscribe
    fun onMuteSaved(event: NotificationsModel.MuteSaved) = closeWaitOverlay()

    /**
     * Closes both the wait overlay and the loading view, whichever of them the pending request
     * showed, before the default error dialog.
     */
    @Subscribe
    fun onNotificationsFailed(event: NotificationsModel.NotificationsFailed) {
        closeWaitOverlay()
        view.hideLoadingView()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
