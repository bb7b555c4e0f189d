/*
 * Shows the notification setting categories in a RecyclerView and reports the tapped category to
 * the screen. The screen feeds categories in through updateList, which appends by default and
 * replaces when asked. Every change rebinds the whole list.
 */
package com.dorralia.raftr.notificationSettings

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.PreferencesCategory
import com.dorralia.raftr.databinding.ItemPreferenceCategoryBinding

/** The notification setting categories; a tap opens the category. */
class PreferenceCategoryAdapter(
    private val onItemClicked: (PreferencesCategory) -> Unit
) : RecyclerView.Adapter<PreferenceCategoryAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemPreferenceCategoryBinding) : RecyclerView.ViewHolder(binding.root)

    private val list = arrayListOf<PreferencesCategory>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemPreferenceCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = list[position]
        holder.binding.name.text = category.name
        /**
         * A null or empty description hides its view, so the row has no blank line.
         */
        holder.binding.description.isVisible = !category.description.isNullOrEmpty()
        holder.binding.description.text = category.description
        /**
         * Each bind sets a new listener, so a recycled row reports its current category.
         */
        holder.binding.root.setOnClickListener { onItemClicked(category) }
    }

    override fun getItemCount() = list.size

    /**
     * By default the items are appended, as for a further page; pass clearList to replace the
     * list. Each call redraws the whole list.
     */
    fun updateList(items: List<PreferencesCategory>, clearList: Boolean = false) {
        if (clearList) list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }
}
