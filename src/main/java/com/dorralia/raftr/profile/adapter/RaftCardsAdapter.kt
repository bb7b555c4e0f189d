package com.dorralia.raftr.profile.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.databinding.ItemExploreRaftCardBinding
import com.dorralia.raftr.explore.ExploreRaftCardViewHolder

/** A profile's rafts as cards; tapping a card's status asks to join (or leave) that raft. */
class RaftCardsAdapter(
    private val callbackJoinRaft: (Int, Raft) -> Unit
) : RecyclerView.Adapter<ExploreRaftCardViewHolder>() {

    private val list = arrayListOf<Raft>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ExploreRaftCardViewHolder(ItemExploreRaftCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ExploreRaftCardViewHolder, position: Int) {
        val raft = list[position]
        holder.bind(raft)
        holder.binding.status.setOnClickListener { callbackJoinRaft(holder.bindingAdapterPosition, raft) }
    }

    override fun getItemCount() = list.size

    /** Appends a page of rafts. */
    fun updateList(rafts: List<Raft>) {
        val start = list.size
        list.addAll(rafts)
        notifyItemRangeInserted(start, rafts.size)
    }

    /** Swaps in the fresh copy of a raft already listed (matched by pk). */
    fun updateRaft(raft: Raft) {
        val index = list.indexOfFirst { it.pk == raft.pk }
        if (index < 0) return
        list[index] = raft
        notifyItemChanged(index)
    }

    fun clear() {
        list.clear()
        notifyDataSetChanged()
    }
}
