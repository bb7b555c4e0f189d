/*
 * Turns a flat list of NotificationsPreference into grouped RecyclerView rows, with a String
 * marker between groups that is drawn as a divider. getItemViewType picks each row's kind: divider
 * for Strings, read-only for every other entry when isReadOnly is set, and otherwise toggle for
 * boolean preferences and selector for the rest. onCreateViewHolder maps that type to a binding
 * and holder, and onBindViewHolder feeds each holder its entry. updateList is the only place
 * entries are added; it sorts them, inserts the dividers, appends them and redraws the whole list.
 */
package com.dorralia.raftr.notificationSettings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.databinding.ItemPreferenceDividerBinding
import com.dorralia.raftr.databinding.ItemPreferenceReadOnlyBinding
import com.dorralia.raftr.databinding.ItemPreferenceSelectorBinding
import com.dorralia.raftr.databinding.ItemPreferenceToggleBinding

class PreferencesAdapter(
    private val isReadOnly : Boolean = false,
    private val clickCallback: (NotificationsPreference) -> Unit
) : RecyclerView.Adapter<PreferencesAdapter.BaseViewHolder<*>>() {

    companion object {
        private const val TYPE_DIVIDER          = -1
        private const val TYPE_READ_ONLY        = 0
        private const val TYPE_TOGGLE           = 1
        private const val TYPE_SELECTOR         = 2
    }

    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }

    /**
     * Mixes NotificationsPreference entries with String divider markers, which is why the element
     * type is Any.
     */
    private var list = ArrayList<Any>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        when(viewType) {
            TYPE_DIVIDER -> {
                val binding = ItemPreferenceDividerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return PreferenceDividerViewHolder(binding)
            }
            TYPE_READ_ONLY -> {
                val binding = ItemPreferenceReadOnlyBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return PreferenceReadOnlyViewHolder(clickCallback, binding)
            }
            TYPE_TOGGLE -> {
                val binding = ItemPreferenceToggleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return PreferenceToggleViewHolder(clickCallback, binding)
            }
            TYPE_SELECTOR -> {
                val binding = ItemPreferenceSelectorBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return PreferenceSelectorViewHolder(clickCallback, binding)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    /**
     * Divider holders match no branch and get no data. The casts depend on getItemViewType giving
     * the other holder types only to non-String entries.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        when (holder) {
            is PreferenceReadOnlyViewHolder -> holder.bind(list[position] as NotificationsPreference)
            is PreferenceToggleViewHolder -> holder.bind(list[position] as NotificationsPreference)
            is PreferenceSelectorViewHolder -> holder.bind(list[position] as NotificationsPreference)
        }
    }

    override fun getItemCount(): Int = list.size

    override fun getItemViewType(position: Int): Int {

        val item =  list[position]

        // This check comes before isReadOnly so dividers stay dividers in read-only mode too.
        if(item is String)
        {
            // Group ID break
            return TYPE_DIVIDER
        }

        if(isReadOnly)
        {
            return TYPE_READ_ONLY
        }

        if(item is NotificationsPreference && item.isBooleanPreference()) {
            return TYPE_TOGGLE
        }
        else {
            return TYPE_SELECTOR
        }

    }

    /**
     * When clearList is false, the new rows are appended after the old ones. Dividers are worked
     * out only within this batch, so none is placed between the old last group and the new first
     * group.
     */
    fun updateList(items: List<NotificationsPreference>, clearList : Boolean = false) {

        if(clearList) {
            list.clear()
        }

        // Sort by group, then by order
        val sortedList: List<NotificationsPreference> = items.sortedWith(compareBy({ it.group }, { it.order }))

        val modifiedList = ArrayList<Any>()

        // Seeding with the first item's group stops a divider from appearing above the first row.
        // For example, groups A, A, B become A, A, "Divider", B, and empty input adds nothing.
        var currentGroup = sortedList.firstOrNull()?.group

        for(item in sortedList) {

            if(currentGroup != item.group) {
                modifiedList.add("Divider")
                currentGroup = item.group
            }

            modifiedList.add(item)
        }

        list.addAll(modifiedList)
        // Every row is refreshed because inserting dividers shifts the positions of all later
        // rows.
        notifyDataSetChanged()
    }

}
