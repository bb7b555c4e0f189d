/*
 * Lists the people whose direct messages are muted, one row per profile, each labelled as muted.
 * The caller appends pages with updateList and calls setHasMore after each one. Binding the last
 * row then calls onLoadMore once and resets the flag. clear empties the list and turns off loading
 * until the flag is set again.
 */
package com.dorralia.raftr.notificationSettings

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemCustomSettingBinding
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * The people whose direct messages are muted. Binding the last row asks for the next page while
 * [setHasMore] says there is one.
 */
class CustomDMsAdapter(
    private val onClicked: (Profile) -> Unit,
    private val onLoadMore: () -> Unit
) : RecyclerView.Adapter<CustomDMsAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemCustomSettingBinding) : RecyclerView.ViewHolder(binding.root)

    private val list = arrayListOf<Profile>()
    private var hasMore = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemCustomSettingBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val profile = list[position]
        val context = holder.binding.root.context
        holder.binding.name.text = profile.name
        // Every row shows the same muted label, since only muted people are listed.
        holder.binding.value.setText(R.string.muted_notifications)
        loadUsingSharp(profile.profileImage?.url, holder.binding.image, R.dimen.sharp_square_thumbnail_size, context)
        holder.binding.root.setOnClickListener { onClicked(profile) }
        // Resetting hasMore keeps a rebind of the last row from asking for the same page twice.
        if (hasMore && position == list.size - 1) {
            hasMore = false
            onLoadMore()
        }
    }

    override fun getItemCount() = list.size

    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    fun updateList(profiles: List<Profile>) {
        val start = list.size
        list.addAll(profiles)
        // Reports only the new rows, starting at the old size.
        notifyItemRangeInserted(start, profiles.size)
    }

    fun clear() {
        list.clear()
        hasMore = false
        notifyDataSetChanged()
    }
}
