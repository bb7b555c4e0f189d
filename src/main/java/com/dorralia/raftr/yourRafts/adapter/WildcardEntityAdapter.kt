/*
 * Shows chat-update entities in two-line rows from a list of its own. updateList replaces that
 * list, addEntriesToList appends to it, and clear empties it; each of them redraws every row. An
 * empty list still counts as one row, which becomes a prompt chosen by filterBy. A row's title
 * falls back from the post's chat room name, to its author's name, to its raft's name.
 */
package com.dorralia.raftr.yourRafts.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.WildcardEntity
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.views.HomeFilterByBottomSheetFragment

/**
 * Chat updates of the chosen filter: a post in a channel opens the channel, any other post its
 * author's conversation. With nothing to show, one row offers the next step for the filter.
 */
class WildcardEntityAdapter(
    private var filterBy: Int,
    private val onChatRoomClicked: (Room) -> Unit,
    private val onProfileClicked: (Profile) -> Unit,
    private val onEmptyAction: () -> Unit,
    private val onCreateMessage: () -> Unit
) : RecyclerView.Adapter<WildcardEntityAdapter.Holder>() {

    private val entities = mutableListOf<WildcardEntity>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Checked first because position 0 has no entity when the list is empty. The
        // direct-messages filter offers onCreateMessage; every other filter offers onEmptyAction.
        if (entities.isEmpty()) {
            val isDirect = filterBy == HomeFilterByBottomSheetFragment.ChatFilterType.DIRECT_MESSAGES.id
            holder.title.setText(if (isDirect) R.string.start_a_conversation else R.string.nothing_to_see_here)
            holder.subtitle.text = ""
            holder.itemView.setOnClickListener { if (isDirect) onCreateMessage() else onEmptyAction() }
            return
        }
        val post = entities[position].post
        val room = post?.chatroom
        val author = post?.author
        holder.title.text = if (room != null) ChatUtils.getChatRoomName(room) else author?.name ?: entities[position].raft?.name
        holder.subtitle.text = post?.text
        // A post with neither a room nor an author gets a click listener that does nothing.
        holder.itemView.setOnClickListener {
            when {
                room != null -> onChatRoomClicked(room)
                author != null -> onProfileClicked(author)
            }
        }
    }

    /**
     * Never 0: an empty list gives the single prompt row.
     */
    override fun getItemCount() = if (entities.isEmpty()) 1 else entities.size

    /**
     * Redraws so that an empty list's prompt follows the new filter.
     */
    fun setFilterBy(filter: Int) {
        filterBy = filter
        notifyDataSetChanged()
    }

    fun clear() {
        entities.clear()
        notifyDataSetChanged()
    }

    fun updateList(items: List<WildcardEntity>) {
        entities.clear()
        entities.addAll(items)
        notifyDataSetChanged()
    }

    fun addEntriesToList(items: List<WildcardEntity>) {
        entities.addAll(items)
        notifyDataSetChanged()
    }

    class Holder(view: android.view.View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(android.R.id.text1)
        val subtitle: TextView = view.findViewById(android.R.id.text2)
    }
}
