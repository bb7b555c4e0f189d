/*
 * Shows bundle options, each given as a list whose second element is its label, and reports taps
 * to the caller. updateList replaces all options and redraws. onBindViewHolder writes the label
 * and sets a click listener. On a tap, the listener resolves the option id through optionId and
 * calls onBundleClicked with that id and the label, but only when an id comes back.
 */
package com.dorralia.raftr.editnotificationsetting

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.ItemPreferenceOptionBinding
import com.dorralia.raftr.notificationSettings.optionId

/** The bundle sizes a channel can group its notifications by; a tap reports the option id and label. */
class NotificationBundleAdapter(
    private val onBundleClicked: (Int, String) -> Unit
) : RecyclerView.Adapter<NotificationBundleAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemPreferenceOptionBinding) : RecyclerView.ViewHolder(binding.root)

    private val options = arrayListOf<List<Any>>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemPreferenceOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = options[position]
        /**
         * An option with fewer than two elements gets an empty label; for example, [3] shows "".
         */
        val label = option.getOrNull(1)?.toString() ?: ""
        holder.binding.label.text = label
        /**
         * When optionId returns null, the tap does nothing.
         */
        holder.binding.root.setOnClickListener { optionId(option)?.let { onBundleClicked(it, label) } }
    }

    override fun getItemCount() = options.size

    fun updateList(items: List<List<Any>>) {
        options.clear()
        options.addAll(items)
        notifyDataSetChanged()
    }
}
