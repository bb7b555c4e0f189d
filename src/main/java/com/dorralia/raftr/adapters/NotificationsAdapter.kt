/*
 * Lists notifications with their picture, HTML-formatted message and age, and turns a tap into a
 * bus event. NotificationMatcher splits each notification's url into a type, a value and a message
 * pk. The three raft types become OnRaftClicked with the value as the raft id, and every other
 * type becomes NotificationClickedEvent. A tapped row also marks itself clicked and redraws in
 * normal weight.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Notification
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.mvp.presenter.fragment.NotificationsPresenter
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * Notifications, unread ones in bold. A tap posts NotificationClickedEvent with what the
 * notification's link points to (OnRaftClicked for a raft's); the more icon asks for the
 * notification's options.
 */
class NotificationsAdapter(
    notifications: List<Notification>,
    private val context: Context,
) : RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder>() {
    private val notifications = notifications.toMutableList()

    /**
     * New notifications go after the current ones; 15 shown plus 15 more fill positions 15 to 29.
     */
    fun add(more: List<Notification>) {
        val start = notifications.size
        notifications.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        NotificationViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val notification = notifications[position]
        with(holder.binding) {
            // The small image is used first, and the full image only when the small one is null.
            loadUsingSharp((notification.smallImage ?: notification.image)?.url, icon, R.dimen.sharp_square_thumbnail_size, context)
            title.text = HtmlCompat.fromHtml(notification.message, HtmlCompat.FROM_HTML_MODE_LEGACY)
            // Normal weight once the notification was viewed or clicked; only one neither viewed
            // nor clicked is bold.
            title.setTypeface(null, if (notification.viewed || notification.clicked) Typeface.NORMAL else Typeface.BOLD)
            val created = DataUtils.getTimestampDate(notification.created)
            // When getTimestampDate returns null the subtitle is hidden; otherwise it shows the
            // time relative to now, such as 3 hours ago.
            subtitle.visibility = if (created == null) View.GONE else View.VISIBLE
            subtitle.text = created?.let { DateUtils.getRelativeTimeSpanString(it.time) }
            checkbox.visibility = View.GONE
            actionIcon.visibility = View.VISIBLE
            actionIcon.setImageResource(R.drawable.ic_more)
            actionIcon.setOnClickListener {
                BusProvider.getInstance().post(NotificationsPresenter.ShowNotificationOptionsEvent(notification))
            }
            root.setOnClickListener {
                // Setting clicked on the Notification object and redrawing this row switches it to
                // normal weight at once.
                notification.clicked = true
                notifyItemChanged(holder.bindingAdapterPosition)
                // Only url is matched; clickUrl is passed through unchanged in the event for the
                // other types.
                val map = NotificationMatcher.getNotificationListMap(notification.url)
                // For the raft types map.value is read as the Int raft id; for the others a
                // message pk that is not a number becomes null in the event.
                BusProvider.getInstance().post(
                    when (map.type) {
                        // A raft's notification opens the raft, from this list, with the notification's kind.
                        NotificationMatcher.Type.RAFT, NotificationMatcher.Type.RAFT_REQUESTS, NotificationMatcher.Type.RAFT_FLAGGED ->
                            OnRaftClicked(map.value.toInt(), notificationType = map.type)
                        else -> NotificationClickedEvent(notification, map.type, map.value, notification.clickUrl, map.messagePk.toIntOrNull())
                    }
                )
            }
        }
    }

    override fun getItemCount() = notifications.size

    class NotificationViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
