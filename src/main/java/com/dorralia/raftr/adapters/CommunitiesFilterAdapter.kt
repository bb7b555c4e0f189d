/*
 * Shows a fixed list of communities, each with its logo and name, and reports a tapped community
 * through callbackSelectCommunity. The adapter never changes the list. The callback can be set at
 * any time after construction; taps before it is set are ignored.
 */
package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.utils.loadUsingSharp

/** Communities to filter notifications by; a tap hands the community to the callback. */
class CommunitiesFilterAdapter(private val communities: List<Community>) :
    RecyclerView.Adapter<CommunitiesFilterAdapter.CommunityViewHolder>() {

    var callbackSelectCommunity: ((Community) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CommunityViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: CommunityViewHolder, position: Int) {
        val community = communities[position]
        with(holder.binding) {
            // Uses the row's own context, since the adapter holds none.
            loadUsingSharp(community.logo?.url, icon, R.dimen.sharp_square_thumbnail_size, root.context)
            // Falls back to the plain name when no display name is set.
            title.text = community.displayName ?: community.name
            subtitle.visibility = View.GONE
            actionIcon.visibility = View.GONE
            checkbox.visibility = View.GONE
            root.setOnClickListener { callbackSelectCommunity?.invoke(community) }
        }
    }

    override fun getItemCount() = communities.size

    class CommunityViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
