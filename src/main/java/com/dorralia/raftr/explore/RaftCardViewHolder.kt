package com.dorralia.raftr.explore

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.databinding.ItemExploreRaftCardBinding

/** A raft card (see [setUpRaftCard]); its more button reports the raft shown. */
class ExploreRaftCardViewHolder(
    val binding: ItemExploreRaftCardBinding,
    private val onRaftOptions: (Raft) -> Unit = {}
) : RecyclerView.ViewHolder(binding.root) {

    var raft: Raft? = null
        private set

    fun bind(raft: Raft) {
        this.raft = raft
        setUpRaftCard(raft, this)
    }

    fun onRaftOptionsClicked() {
        raft?.let(onRaftOptions)
    }
}
