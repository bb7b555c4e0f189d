/*
 * Lists the joined chat rooms followed by one footer row that is always present. Positions below
 * rooms.size are rooms, and the last position is the footer. Room rows reuse
 * ChatRoomNonMembersViewHolder with its join button hidden, and each bind sets that row's tap and
 * long-press handlers. The footer's text and action depend on whether any room is listed.
 */
package com.dorralia.raftr.yourRafts.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.chatRooms.ui.adapter.viewholder.ChatRoomNonMembersViewHolder
import com.dorralia.raftr.databinding.ChatRoomNonMembersItemBinding

/**
 * The channels the user is in; a tap opens one, a long press its options. A last row finds more
 * channels, or, with no channel at all, opens search.
 */
class YourRaftsChatRoomsAdapter(
    private val onChatRoomClicked: (Room) -> Unit,
    private val onSearchChannels: () -> Unit,
    private val onSearch: () -> Unit,
    private val onChatRoomOptions: (Room) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val rooms = mutableListOf<Room>()

    override fun getItemViewType(position: Int) = if (position < rooms.size) TYPE_ROOM else TYPE_FOOTER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_ROOM) {
            // The holder's three callbacks are no-ops; taps and long presses are wired in
            // onBindViewHolder instead.
            ChatRoomNonMembersViewHolder(parent, ChatRoomNonMembersItemBinding.inflate(inflater, parent, false), { _, _ -> }, { _, _ -> }, { _, _ -> })
        } else {
            object : RecyclerView.ViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false)) {}
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChatRoomNonMembersViewHolder) {
            val room = rooms[position]
            holder.binding.wrapperLayout.setOnClickListener { onChatRoomClicked(room) }
            holder.binding.wrapperLayout.setOnLongClickListener {
                onChatRoomOptions(room)
                // Returning true consumes the long press, so no tap fires after it.
                true
            }
            holder.bind(room)
            // Hidden after bind, so this overrides whatever bind sets for the button.
            holder.binding.tvJoinButton.visibility = View.GONE
        } else {
            (holder.itemView as TextView).apply {
                if (rooms.isEmpty()) {
                    setText(R.string.nothing_to_see_here)
                    setOnClickListener { onSearch() }
                } else {
                    setText(R.string.find_more_channels)
                    setOnClickListener { onSearchChannels() }
                }
            }
        }
    }

    /**
     * Example: 3 rooms give 4 rows, with the footer at position 3; no rooms give 1 row, the footer
     * showing the nothing-to-see prompt.
     */
    override fun getItemCount() = rooms.size + 1

    fun clear() {
        rooms.clear()
        notifyDataSetChanged()
    }

    fun updateList(chatRooms: List<Room>) {
        rooms.clear()
        rooms.addAll(chatRooms)
        notifyDataSetChanged()
    }

    fun addEntriesToList(chatRooms: List<Room>) {
        rooms.addAll(chatRooms)
        notifyDataSetChanged()
    }

    private companion object {
        const val TYPE_ROOM = 0
        const val TYPE_FOOTER = 1
    }
}
