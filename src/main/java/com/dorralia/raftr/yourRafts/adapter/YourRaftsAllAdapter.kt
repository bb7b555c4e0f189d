/*
 * Shows a mixed list of stream entries, a discovery header with suggested rafts, and two action
 * markers (ShowMore and JoinMore). getItemViewType maps each item's class to a view type, and
 * onBindViewHolder casts the holder to match. Appended entries and ShowMore are inserted right
 * after the last stream entry, so stream entries stay at the front. JoinMore, the header and the
 * rafts go at the end in the order they are added. Clicks are passed back through the constructor
 * callbacks.
 */
package com.dorralia.raftr.yourRafts.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.databinding.ItemExploreRaftCardBinding
import com.dorralia.raftr.databinding.ItemYourRaftBinding
import com.dorralia.raftr.explore.ExploreRaftCardViewHolder
import com.dorralia.raftr.repository.stream.StreamEntry
import com.dorralia.raftr.yourRafts.adapter.uimodel.DiscoveryMoreRaftsToJoin
import com.dorralia.raftr.yourRafts.adapter.viewholder.YourRaftsViewHolder

/**
 * The update stream of the user's rafts, then either a "show more" row or, once the stream is
 * complete, suggested rafts to join (or a row to find more).
 */
class YourRaftsAllAdapter(
    private val updateCommunityRaft: (raft: Raft, post: Post) -> Unit,
    private val chatRoomClickListener: (chatRoom: Room) -> Unit,
    private val raftClickListener: (raft: Raft) -> Unit,
    private val searchClickListener: () -> Unit,
    private val joinRaftListener: (raft: Raft) -> Unit,
    private val requestToJoinRaftListener: (raftPk: Int, adapterPosition: Int) -> Unit,
    private val joinMoreRaftClickListener: () -> Unit,
    private val createNewRaftListener: (raft: Raft) -> Unit,
    private val showMoreRaftsListener: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Single instances, so `in` and remove find the one marker in the list.
     */
    private object ShowMore
    private object JoinMore

    private val items = mutableListOf<Any>()

    /**
     * Anything unmatched, that is ShowMore or JoinMore, is an action row; header and action rows
     * share TextHolder.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is StreamEntry -> TYPE_STREAM
        is Raft -> TYPE_RAFT
        is DiscoveryMoreRaftsToJoin -> TYPE_HEADER
        else -> TYPE_ACTION
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_STREAM -> YourRaftsViewHolder(
                parent, ItemYourRaftBinding.inflate(inflater, parent, false),
                updateCommunityRaft, chatRoomClickListener, raftClickListener
            ) {}
            TYPE_RAFT -> ExploreRaftCardViewHolder(ItemExploreRaftCardBinding.inflate(inflater, parent, false))
            else -> TextHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is StreamEntry -> (holder as YourRaftsViewHolder).bind(item)
            is Raft -> (holder as ExploreRaftCardViewHolder).apply {
                bind(item)
                binding.root.setOnClickListener { raftClickListener(item) }
                binding.status.setOnClickListener {
                    // Checked in order: a followed raft calls createNewRaftListener, an open raft
                    // joins, and any other raft sends a request only if it has no request id yet.
                    // An already requested raft does nothing.
                    when {
                        item.isFollowing -> createNewRaftListener(item)
                        item.membership == Raft.MembershipType.OPEN -> joinRaftListener(item)
                        // adapterPosition is read at click time and passed back, so updateItem can
                        // later mark the same row.
                        item.requestId.isNullOrEmpty() -> requestToJoinRaftListener(item.pk, adapterPosition)
                    }
                }
            }
            is DiscoveryMoreRaftsToJoin -> (holder as TextHolder).text.apply {
                text = item.title
                // Clears any listener left over when a recycled action row becomes the header.
                setOnClickListener(null)
            }
            ShowMore -> (holder as TextHolder).text.apply {
                setText(R.string.show_more)
                setOnClickListener { showMoreRaftsListener() }
            }
            JoinMore -> (holder as TextHolder).text.apply {
                setText(R.string.find_more_rafts)
                setOnClickListener {
                    joinMoreRaftClickListener()
                    searchClickListener()
                }
            }
        }
    }

    override fun getItemCount() = items.size

    fun updateList(entries: List<StreamEntry>) {
        items.clear()
        items.addAll(entries)
        notifyDataSetChanged()
    }

    fun addEntriesToList(entries: List<StreamEntry>) {
        // Example: [e1, e2, ShowMore, header, r1] gives index 2, so new entries go before
        // ShowMore. With no stream entries, indexOfLast returns -1 and they go to the front.
        val index = items.indexOfLast { it is StreamEntry } + 1
        items.addAll(index, entries)
        notifyDataSetChanged()
    }

    fun addShowMoreRafts() {
        if (ShowMore !in items) {
            items.add(items.indexOfLast { it is StreamEntry } + 1, ShowMore)
            notifyDataSetChanged()
        }
    }

    fun removeShowMoreRafts() {
        // remove reports whether the marker was there, so the list redraws only when something
        // changed.
        if (items.remove(ShowMore)) notifyDataSetChanged()
    }

    fun addJoinMore() {
        if (JoinMore !in items) {
            items.add(JoinMore)
            // JoinMore is appended, so notifying only the last position is enough.
            notifyItemInserted(items.size - 1)
        }
    }

    /** Replaces the suggestions shown under the stream. */
    fun addDiscovery(rafts: List<Raft>, header: DiscoveryMoreRaftsToJoin) {
        // Drops the previous header and suggestions first. An empty list of rafts leaves neither
        // of them.
        items.removeAll { it is Raft || it is DiscoveryMoreRaftsToJoin }
        if (rafts.isNotEmpty()) {
            items.add(header)
            items.addAll(rafts)
        }
        notifyDataSetChanged()
    }

    /** Marks the suggested raft at [adapterPosition] as requested. */
    fun updateItem(adapterPosition: Int, requestPk: Int) {
        (items.getOrNull(adapterPosition) as? Raft)?.let {
            it.requestId = requestPk.toString()
            notifyItemChanged(adapterPosition)
        }
    }

    private class TextHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }

    private companion object {
        const val TYPE_STREAM = 0
        const val TYPE_RAFT = 1
        const val TYPE_HEADER = 2
        const val TYPE_ACTION = 3
    }
}
