/*
 * Shows rafts as full pager pages using the explore raft card, with binding done by
 * ExploreRaftCardViewHolder. A tap posts OnRaftClicked with the raft pk, and the card's options
 * callback posts RaftCardOptionsClickEvent. Further rafts arrive through addRafts.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.databinding.ItemExploreRaftCardBinding
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.explore.RaftCardOptionsClickEvent
import com.dorralia.raftr.explore.ExploreRaftCardViewHolder
import com.dorralia.raftr.utils.BusProvider

/** Rafts as full pages of the map's pager; a tap opens the raft. */
class RaftsPagerAdapter(
    private val context: Context,
    rafts: List<Raft>,
) : ExploreMutableAdapter(ExploreSection()) {
    /**
     * A copy of the passed list, unlike PostsPagerAdapter's, so addRafts never changes the
     * caller's list.
     */
    val rafts: MutableList<Raft> = rafts.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = ItemExploreRaftCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // The inflated root's own layout params are replaced with the page params from
        // ExploreMutableAdapter.
        binding.root.layoutParams = pageLayoutParams()
        return ExploreRaftCardViewHolder(binding) { BusProvider.getInstance().post(RaftCardOptionsClickEvent(it)) }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val raft = rafts[position]
        (holder as ExploreRaftCardViewHolder).bind(raft)
        // Set on each bind so that a recycled page opens the raft it now shows.
        holder.binding.root.setOnClickListener { BusProvider.getInstance().post(OnRaftClicked(raft.pk)) }
    }

    override fun getItemCount() = rafts.size

    override fun addRafts(rafts: List<Raft>) {
        val start = this.rafts.size
        this.rafts.addAll(rafts)
        notifyItemRangeInserted(start, rafts.size)
    }
}
