/*
 * Drives a notifications screen. It splits each fetched batch into unread ("new") and viewed
 * ("earlier") notifications, shows each group in its own recycler, and switches between the empty,
 * loading and tooltip states. User actions are turned into bus events for the rest of the app to
 * handle. initView must run first, because it wires every listener and loads the cached category
 * list. The filter buttons swap both their styling and their click listener, so a tap on a
 * selected filter clears it instead of reopening its sheet. Mark-all-read is held back behind an
 * undo snackbar and is posted only after a delay, through one shared main-looper Handler.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import butterknife.OnClick
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.adapters.NotificationsAdapter
import com.dorralia.raftr.api.entities.Notification
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.cacheservice.GsonCacheService
import com.dorralia.raftr.databinding.FragmentNotificationsBinding
import com.dorralia.raftr.events.LoadMoreNotificationsEvent
import com.dorralia.raftr.events.NotificationsSettingsClickedEvent
import com.dorralia.raftr.events.RefreshNotificationsEvent
import com.dorralia.raftr.events.home.MarkTooltipViewedEvent
import com.dorralia.raftr.events.notifications.ClearNotificationTypeEvent
import com.dorralia.raftr.events.notifications.MarkAllReadEvent
import com.dorralia.raftr.events.notifications.ResetCommunityEvent
import com.dorralia.raftr.events.notifications.SetMuteUntil
import com.dorralia.raftr.notifications.CommunityFilterBottomSheetFragment
import com.dorralia.raftr.notifications.NotificationCategory
import com.dorralia.raftr.notifications.NotificationCategoryFilterBottomSheetFragment
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.CommentsItemDecorator
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.views.EndlessNestedScrollViewScrollListener
import com.dorralia.raftr.views.MuteUntilBottomSheetFragment
import com.dorralia.raftr.views.NotificationOptionsBottomSheetFragment

/**
 * Also acts as the MuteUntilListener handed to the snooze sheet, so the option the user picks
 * there comes back through onMuteUntilOptionSelected and onCancel.
 */
class NotificationsView(
    fragment: BaseFragment,
    private val binding: FragmentNotificationsBinding
) : BaseFragmentView(fragment, binding), MuteUntilBottomSheetFragment.MuteUntilListener {

    companion object {
        /**
         * Milliseconds. The same value is the Handler delay and the progress animation duration,
         * so the bar finishes moving at the moment the mark-read event is posted.
         */
        private const val UNDO_DELAY: Long = 6000
    }

    /**
     * Stays null until the first non-empty batch of unread notifications arrives.
     * processNotifications checks it to decide whether to append to the adapter or build a new
     * one.
     */
    private var newAdapter: NotificationsAdapter? = null
    private var earlierAdapter: NotificationsAdapter? = null
    /**
     * Empty until setCommunities is called. The community sheet gets whatever list is held here at
     * the time of the tap.
     */
    private var communitiesList: List<Community> = ArrayList()

    // Runs once the undo period has passed without the user cancelling
    private var markAsReadCallback: Runnable = Runnable {
        bus.post(MarkAllReadEvent())
        binding.snackBar.root.visibility = View.GONE
    }
    /**
     * Assigned at the end of initView, so any read before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var notificationCategories: List<NotificationCategory>


    fun initView() {
        with(binding) {
            ThemeUtils.setTextColor(markAllAsReadButton, ColorHelper.primaryColor)
            ThemeUtils.setImageTintColor(notificationsBack, ColorHelper.backgroundColor)
            ThemeUtils.setImageTintColor(notificationsSettings, ColorHelper.backgroundColor)
            ThemeUtils.setTextColor(emptyNotificationsTitle, ColorHelper.backgroundColor)
            ThemeUtils.setImageTintColor(tooltipIcon, ColorHelper.backgroundColor)
            ThemeUtils.setTextColor(tooltipTitle, ColorHelper.backgroundColor)
            ThemeUtils.setTextColor(tooltipDescription, ColorHelper.backgroundColor)
            tooltipButton.setOnClickListener {
                tooltip.visibility = View.GONE
                bus.post(MarkTooltipViewedEvent(TooltipData.NOTIFICATION_TUTORIAL.pk))
            }
            // Paging is driven only by this listener. The presenter side answers
            // LoadMoreNotificationsEvent and calls back into processNotifications with
            // initialFetch set to false.
            notificationsNestedScroll.setOnScrollChangeListener(object : EndlessNestedScrollViewScrollListener() {
                override fun onLoadMore() = bus.post(LoadMoreNotificationsEvent())
            })
            notificationsSwipe.setOnRefreshListener {
                bus.post(RefreshNotificationsEvent())
                // The spinner is stopped straight after posting rather than when the reload
                // finishes. Progress is shown instead through showLoadingView and hideLoadingView.
                notificationsSwipe.isRefreshing = false
            }
            notificationsSettings.setOnClickListener {
                onNotificationsSettings()
            }
            settingsAnimationView.setOnClickListener {
                onNotificationsSettings()
            }
            communityFilter.setOnClickListener {
                showCommunityFilterDialog()
            }
            typeFilter.setOnClickListener {
                showNotificationTypeFilterDialog()
            }
            markAllAsReadButton.setOnClickListener {
                showMarkAsReadSnackBar()
            }
            val sharedPref = RaftrApplication.getRaftrApplication()
                .getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
            // If nothing is cached, getList's null result becomes an empty list, so the property
            // is always set after this line.
            notificationCategories = GsonCacheService(sharedPref).getList(
                "notifications_types",
                NotificationCategory::class.java
            ) ?: emptyList()
        }
    }

    private fun showNotificationTypeFilterDialog() {
        val notificationCategoryFilterBottomSheetFragment =
            NotificationCategoryFilterBottomSheetFragment()

        notificationCategoryFilterBottomSheetFragment.show(
            activity.supportFragmentManager,
            notificationCategoryFilterBottomSheetFragment.tag
        )
    }

    private fun showCommunityFilterDialog() {
        val communityFilterBottomSheetFragment = CommunityFilterBottomSheetFragment()
        communityFilterBottomSheetFragment.setCommunities(communitiesList)
        communityFilterBottomSheetFragment.show(
            activity.supportFragmentManager,
            communityFilterBottomSheetFragment.tag
        )
    }


    /**
     * Partitions the batch by viewed. For example, 3 notifications with one viewed give 2 new and
     * 1 earlier. A first fetch lays out both sections from scratch. Later pages only append and
     * never hide a section.
     */
    fun processNotifications(initialFetch: Boolean, notifications: List<Notification>) {
        val newNotifications: MutableList<Notification> = ArrayList()
        val earlierNotifications: MutableList<Notification> = ArrayList()
        for (notification in notifications) {
            if (notification.viewed) {
                earlierNotifications.add(notification)
            } else {
                newNotifications.add(notification)
            }
        }
        if (initialFetch) {
            // The whole screen is empty only when the first fetch has nothing at all. The swipe
            // layout is then hidden, so pull-to-refresh is unavailable until a recycler setup
            // shows it again.
            if (newNotifications.isEmpty() && earlierNotifications.isEmpty()) {
                binding.notificationsSwipe.visibility = View.GONE
                binding.emptyNotificationsContainer.visibility = View.VISIBLE
            } else {
                if (newNotifications.isEmpty()) {
                    binding.notificationsNew.visibility = View.GONE
                    binding.notificationsNewRecycler.visibility = View.GONE
                } else {
                    setUpNewRecycler(newNotifications)
                }
                if (earlierNotifications.isEmpty()) {
                    binding.notificationsEarlier.visibility = View.GONE
                    binding.notificationsEarlierRecycler.visibility = View.GONE
                } else {
                    setUpEarlierRecycler(earlierNotifications)
                }
            }
        } else {
            // On later pages an empty group changes nothing. A group that first appears on page
            // two gets its recycler built here, because its adapter is still null.
            if (!newNotifications.isEmpty()) {
                if (newAdapter != null) newAdapter!!.add(newNotifications) else setUpNewRecycler(
                    newNotifications
                )
            }
            if (!earlierNotifications.isEmpty()) {
                if (earlierAdapter != null) earlierAdapter!!.add(earlierNotifications) else setUpEarlierRecycler(
                    earlierNotifications
                )
            }
        }
    }

    /**
     * Forces the list visible and the empty container hidden, undoing any empty state set earlier.
     * It replaces the adapter instead of appending to it.
     */
    private fun setUpNewRecycler(newNotifications: List<Notification>) {
        binding.notificationsSwipe.visibility = View.VISIBLE
        binding.emptyNotificationsContainer.visibility = View.GONE
        binding.notificationsNew.visibility = View.VISIBLE
        binding.notificationsNewRecycler.visibility = View.VISIBLE
        newAdapter = NotificationsAdapter(newNotifications, activity)
        binding.notificationsNewRecycler.adapter = newAdapter
        // The decoration is added only while none is attached, so rebuilding the recycler does not
        // stack separators.
        if (binding.notificationsNewRecycler.itemDecorationCount == 0) binding.notificationsNewRecycler.addItemDecoration(
            CommentsItemDecorator(
                activity,
                ContextCompat.getColor(activity, R.color.notifications_separator), 1f
            )
        )
    }

    /**
     * Mirror of setUpNewRecycler for viewed notifications, with the same visibility reset and the
     * same single-decoration guard.
     */
    private fun setUpEarlierRecycler(earlierNotifications: List<Notification>) {
        binding.notificationsSwipe.visibility = View.VISIBLE
        binding.emptyNotificationsContainer.visibility = View.GONE
        binding.notificationsEarlier.visibility = View.VISIBLE
        binding.notificationsEarlierRecycler.visibility = View.VISIBLE
        earlierAdapter = NotificationsAdapter(earlierNotifications, activity)
        binding.notificationsEarlierRecycler.adapter = earlierAdapter
        if (binding.notificationsEarlierRecycler.itemDecorationCount == 0) binding.notificationsEarlierRecycler.addItemDecoration(
            CommentsItemDecorator(
                activity,
                ContextCompat.getColor(activity, R.color.notifications_separator), 1f
            )
        )
    }

    @OnClick(R.id.notifications_back)
    fun onNotificationsBack() {
        activity.onBackPressed()
    }

    private fun onNotificationsSettings() {
        bus.post(NotificationsSettingsClickedEvent())
    }

    /**
     * Passes this view as the listener, so the chosen option arrives in onMuteUntilOptionSelected.
     */
    fun showSnoozeOptions() {
        val muteUntilBottomSheetFragment = MuteUntilBottomSheetFragment(this)
        muteUntilBottomSheetFragment.show(
            activity.supportFragmentManager,
            muteUntilBottomSheetFragment.tag
        )
    }

    override fun onMuteUntilOptionSelected(muteUntilDate: String?, optionPk: String?) {
        // Only the date is forwarded, and it may be null. optionPk is ignored.
        bus.post(SetMuteUntil(muteUntilDate))
    }

    /**
     * Dismissing the sheet posts nothing, so the mute setting is left as it was.
     */
    override fun onCancel(optionPk: String?) {}

    fun showNotificationOptions(
        notification: Notification,
        callbackShowNotificationsCategory: (pageCategoryPk: String) -> Unit
    ) {
        val notificationOptionsBottomSheetFragment = NotificationOptionsBottomSheetFragment(
            notification,
            callbackShowNotificationsCategory
        )

        notificationOptionsBottomSheetFragment.show(
            activity.supportFragmentManager,
            notificationOptionsBottomSheetFragment.tag
        )
    }

    /**
     * Redraws every row of whichever adapters exist. A section that was never set up is skipped
     * through the null-safe call.
     */
    fun notifyAdapters() {
        newAdapter?.notifyDataSetChanged()
        earlierAdapter?.notifyDataSetChanged()
    }

    /**
     * Shows the community as the active filter. The replaced click listener makes the next tap
     * clear the filter, post ResetCommunityEvent, and restore the dialog-opening listener. A null
     * displayName shows empty text.
     */
    fun setUpSelectedCommunity(community: Community) {
        val communityFilter: TextView = binding.communityFilter
        setSelectedFilterButton(communityFilter, community.displayName ?: "")
        communityFilter.setOnClickListener {
            clearFilterButton(communityFilter, R.string.community)
            bus.post(ResetCommunityEvent())
            communityFilter.setOnClickListener { showCommunityFilterDialog() }
        }
    }

    /**
     * Selected style: the given text, a white clear icon at the end, the theme background tint and
     * white text. clearFilterButton undoes each of these.
     */
    private fun setSelectedFilterButton(textView: TextView, text: String?) {
        textView.text = text
        val cancelDrawable: Drawable? = ContextCompat.getDrawable(activity, R.drawable.ic_clear_solid)
        cancelDrawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            ContextCompat.getColor(activity, R.color.white), BlendModeCompat.SRC_ATOP
        )
        textView.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            cancelDrawable,
            null
        )
        ThemeUtils.setBackgroundTintListColor(textView, ColorHelper.backgroundColor)
        textView.setTextColor(ContextCompat.getColor(activity, R.color.white))
    }

    /**
     * Takes a string resource id rather than text. It removes the tint list entirely, so the
     * background falls back to the drawable's own colour.
     */
    private fun clearFilterButton(textView: TextView, text: Int) {
        textView.setText(text)
        val chevronDrawable: Drawable? = ContextCompat.getDrawable(activity, R.drawable.ic_chevron_down)
        chevronDrawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            ContextCompat.getColor(activity, R.color.black), BlendModeCompat.SRC_ATOP
        )
        textView.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            chevronDrawable,
            null
        )
        textView.backgroundTintList = null
        textView.setTextColor(ContextCompat.getColor(activity, R.color.black))
    }

    /**
     * Same toggle as setUpSelectedCommunity, for the category filter. ClearNotificationTypeEvent
     * is posted as an object reference, not a new instance.
     */
    fun setUpSelectedNotificationType(notificationCategory: NotificationCategory) {
        val typeFilter: TextView = binding.typeFilter
        setSelectedFilterButton(typeFilter, notificationCategory.displayName)
        typeFilter.setOnClickListener {
            clearFilterButton(typeFilter, R.string.all_updates)
            bus.post(ClearNotificationTypeEvent)
            typeFilter.setOnClickListener { showNotificationTypeFilterDialog() }
        }
    }

    fun showLoadingView() {
        binding.loadingNotificationsView.visibility = View.VISIBLE
    }

    fun hideLoadingView() {
        binding.loadingNotificationsView.visibility = View.GONE
    }

    /**
     * Stores the caller's list reference as is. It is read the next time the community sheet
     * opens.
     */
    fun setCommunities(communities: List<Community>) {
        this.communitiesList = communities
    }

    /**
     * The tooltip stays visible until its button in initView hides it and posts
     * MarkTooltipViewedEvent.
     */
    fun showTooltip(tooltipInfo: Tooltip) {
        with(binding) {
            tooltipTitle.text = tooltipInfo.title
            tooltipDescription.text = tooltipInfo.text
            tooltip.visibility = View.VISIBLE
        }
    }

    /**
     * Bound to the main looper so markAsReadCallback touches the views on the UI thread. Because
     * it is a single instance, removeCallbacks can cancel a post made by an earlier call.
     */
    private val markAsReadHandler = Handler(Looper.getMainLooper())

    /**
     * Every call shares one main-looper Handler, and the undo button captures it. Undo therefore
     * removes any pending mark-read post. Nothing is posted to the bus until the
     * delay runs out, so undoing needs no reverse event.
     */
    private fun showMarkAsReadSnackBar() {
        val handler = markAsReadHandler
        with(binding) {
            // Reset to 0 so each press replays the animation from empty. The animator starts from
            // the bar's current value.
            snackBar.progressBar.progress = 0
            snackBar.root.clipToOutline = true
            snackBar.message.setText(R.string.marked_all_as_read)
            snackBar.actionButton.setText(R.string.undo)
            snackBar.actionButton.setOnClickListener {
                handler.removeCallbacks(markAsReadCallback)
                snackBar.root.visibility = View.GONE
            }

            snackBar.root.visibility = View.VISIBLE

            getAnimationForProgressBar(snackBar.progressBar).start()

            // Clearing before posting restarts the countdown instead of queueing a second event.
            // For example, taps at 0 s and 4 s give a single MarkAllReadEvent at 10 s.
            handler.removeCallbacks(markAsReadCallback)
            handler.postDelayed(markAsReadCallback, UNDO_DELAY)
        }
    }

    private fun getAnimationForProgressBar(
        progressBar: ProgressBar
    ): ObjectAnimator {
        // ofInt with a single value animates from the current progress to 1000.
        // DecelerateInterpolator makes the bar move fast at first and slow toward the end.
        return ObjectAnimator.ofInt(progressBar, "progress", 1000)
            .setDuration(UNDO_DELAY).apply {
                interpolator = DecelerateInterpolator()
            }
    }
}
