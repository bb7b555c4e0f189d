/*
 * Shows a user's activity entries, each as HTML-formatted text with its creation value beside it.
 * updateList always replaces the whole list.
 */
package com.dorralia.raftr.profile.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Activity
import com.dorralia.raftr.databinding.ItemProfileActivityBinding

/** The entries of a user's activity feed on the profile. */
class ProfileActivityAdapter : RecyclerView.Adapter<ProfileActivityAdapter.ViewHolder>() {

    private val list = arrayListOf<Activity>()

    class ViewHolder(val binding: ItemProfileActivityBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemProfileActivityBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val activity = list[position]
        // A null text becomes an empty string. Legacy HTML mode renders tags as styling instead of
        // showing them literally.
        holder.binding.text.text = HtmlCompat.fromHtml(activity.text ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        // created is shown exactly as received, with no date formatting.
        holder.binding.date.text = activity.created
    }

    override fun getItemCount() = list.size

    /**
     * Replaces every entry and redraws all rows, with no per-item change notifications.
     */
    fun updateList(items: List<Activity>) {
        list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }
}
