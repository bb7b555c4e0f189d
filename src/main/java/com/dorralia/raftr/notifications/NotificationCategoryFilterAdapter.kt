/*
 * Binds a list of NotificationCategory entries into filter rows. Each row shows the entry's
 * display name, an icon chosen from its category value and, for one kind of entry, a check mark.
 * Taps are passed on through callbackSelectType. The owning fragment supplies the list and sets
 * the callback, and the adapter keeps no selection state of its own.
 */
package com.dorralia.raftr.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.ItemNotificationTypeFilterBinding

class NotificationCategoryFilterAdapter(

    /**
     * List of notification types
     */
    private val notificationCategories: List<NotificationCategory>

) : RecyclerView.Adapter<NotificationCategoryFilterAdapter.NotificationTypeFilterViewHolder>() {

    /**
     * While this is null, tapping a row does nothing, because the invoke below is a safe call.
     */
    var callbackSelectType: ((NotificationCategory) -> Unit)? = null

    class NotificationTypeFilterViewHolder(val binding: ItemNotificationTypeFilterBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationTypeFilterViewHolder {
        return NotificationTypeFilterViewHolder(
            ItemNotificationTypeFilterBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: NotificationTypeFilterViewHolder, position: Int) {

        val item = notificationCategories[position]
        holder.binding.apply {
            // Bind the category name to the title
            this.notificationType.text = item.displayName
            // The check mark appears only on entries whose category is null, and every other row
            // hides it.
            this.check.visibility = if (item.category == null) View.VISIBLE else View.GONE

            // Bind the icon matching the category
            when (item.category) {
                // Compares item.category with the value of each Category constant. For example, an
                // entry whose category equals ANNOUNCEMENTS.value gets the announcement icon.
                NotificationCategory.Category.ANNOUNCEMENTS.value -> {
                    // Puts the icon on the left of the title, and the zeros leave the top, right
                    // and bottom without a drawable.
                    this.notificationType.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_announcement_solid,
                        0, 0, 0
                    )
                }
                NotificationCategory.Category.RAFT_UPDATES.value -> {
                    this.notificationType.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_raft_solid,
                        0, 0, 0
                    )
                }
                NotificationCategory.Category.CONTENT_INTERACTIONS.value -> {
                    this.notificationType.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_content_solid,
                        0, 0, 0
                    )
                }
                NotificationCategory.Category.PEOPLE_INTERACTIONS.value -> {
                    this.notificationType.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_members_solid,
                        0, 0, 0
                    )
                }
                else -> {
                    // Catches a null category and any value not listed above, so the null entry
                    // shows the mute icon next to its check mark.
                    this.notificationType.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_mute_on_solid,
                        0, 0, 0
                    )
                }
            }

            // Set the item onClick event
            this.root.setOnClickListener {
                // The listener is set again on every bind, so a recycled row reports the item it
                // shows now.
                callbackSelectType?.invoke(item)
            }
        }
    }

    override fun getItemCount(): Int {
        return notificationCategories.size
    }
}
