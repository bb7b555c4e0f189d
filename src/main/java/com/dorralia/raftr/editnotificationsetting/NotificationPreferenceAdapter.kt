/*
 * Shows notification preferences, each row with a name, a value text and an optional check. A tap
 * on a row passes that preference to onNavigationClick. updateList either appends or replaces,
 * then redraws every row.
 */
package com.dorralia.raftr.editnotificationsetting

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.databinding.ItemNotificationPreferenceBinding

/**
 * A channel's or raft's notification preferences with their current value; a tap opens the
 * preference's editor. With [showCheck] a boolean preference shows a check while it is on.
 */
class NotificationPreferenceAdapter(
    private val showCheck: Boolean = false,
    private val onNavigationClick: (NotificationsPreference) -> Unit
) : RecyclerView.Adapter<NotificationPreferenceAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemNotificationPreferenceBinding) : RecyclerView.ViewHolder(binding.root)

    private val list = arrayListOf<NotificationsPreference>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemNotificationPreferenceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val preference = list[position]
        val context = holder.binding.root.context
        holder.binding.name.text = preference.name
        val boolean = preference.isBooleanPreference
        /**
         * Boolean preferences hide the value text; all other preferences show it.
         */
        holder.binding.value.isVisible = !boolean
        /**
         * A non-empty mutedUntil switches the text from the digest label to the muted description.
         * A null or empty mutedUntil keeps the digest label.
         */
        holder.binding.value.text = if (preference.mutedUntil.isNullOrEmpty()) preference.getDigestLabel(context)
        else preference.getMutedDescription(context)
        /**
         * The check shows only when all three hold: showCheck is on, the preference is boolean,
         * and its value is exactly 1. A value of 0 or null hides it.
         */
        holder.binding.check.isVisible = showCheck && boolean && preference.value == 1
        holder.binding.root.setOnClickListener { onNavigationClick(preference) }
    }

    override fun getItemCount() = list.size

    /**
     * Without clearList the items are appended, so passing the same list twice duplicates the
     * rows.
     */
    fun updateList(items: List<NotificationsPreference>, clearList: Boolean = false) {
        if (clearList) list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }
}
