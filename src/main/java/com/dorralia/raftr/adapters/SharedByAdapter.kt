package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemProfileRowBinding

/** The people who shared something; a tap opens the profile, the button follows them. */
class SharedByAdapter(
    private val context: Context?,
    profiles: List<Profile>,
) : RecyclerView.Adapter<SharedByAdapter.ProfileViewHolder>() {
    private val profiles = profiles.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ProfileViewHolder(ItemProfileRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        MembersFollowAdapter.bindFollowRow(holder.binding, profiles[position], context, null)
    }

    override fun getItemCount() = profiles.size

    /** A null page adds nothing. */
    fun add(more: List<Profile>?) {
        val items = more.orEmpty()
        val start = profiles.size
        profiles.addAll(items)
        notifyItemRangeInserted(start, items.size)
    }

    class ProfileViewHolder(val binding: ItemProfileRowBinding) : RecyclerView.ViewHolder(binding.root)
}
