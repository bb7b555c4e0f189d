/*
 * Copies the section's rafts into a single card type. ExploreRaftCardViewHolder draws each raft,
 * and this adapter sets the tap handlers that post open, join or options events on the bus.
 * addRafts appends later pages.
 */
package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.databinding.ItemExploreRaftCardBinding
import com.dorralia.raftr.events.explore.JoinRaftEvent
import com.dorralia.raftr.events.explore.OpenExploreRaftEvent
import com.dorralia.raftr.events.explore.RaftCardOptionsClickEvent
import com.dorralia.raftr.explore.ExploreRaftCardViewHolder
import com.dorralia.raftr.utils.BusProvider

/**
 * An explore section's rafts as cards: a tap opens the raft, the status asks to join it (for a
 * raft not joined yet), and the more button opens the raft's options.
 */
class ExploreRaftsAdapter(section: ExploreSection) : ExploreMutableAdapter(section) {
    private val rafts = section.rafts.orEmpty().toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ExploreRaftCardViewHolder(ItemExploreRaftCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)) {
            BusProvider.getInstance().post(RaftCardOptionsClickEvent(it))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val raft = rafts[position]
        val card = holder as ExploreRaftCardViewHolder
        card.bind(raft)
        card.binding.root.setOnClickListener { BusProvider.getInstance().post(OpenExploreRaftEvent(raft)) }
        card.binding.status.setOnClickListener {
            // A join is requested only for a raft not followed and with no pending request. A null
            // or empty requestId counts as none, and other taps on the status do nothing.
            if (!raft.isFollowing && raft.requestId.isNullOrEmpty()) BusProvider.getInstance().post(JoinRaftEvent(raft))
        }
    }

    override fun getItemCount() = rafts.size

    override fun addRafts(rafts: List<Raft>) {
        val start = this.rafts.size
        this.rafts.addAll(rafts)
        // Reported at the old end: 6 rafts plus 2 new gives positions 6 and 7.
        notifyItemRangeInserted(start, rafts.size)
    }
}
