/*
 * Lists a raft's channels, using the non-member view holder for every room. The adapter wires taps
 * and long presses, and it hides the join button for members. The list is replaced by setChatRooms
 * and extended by addChatRooms for later pages. updateRoom replaces one row, using the position
 * reported back with an action.
 */
package com.dorralia.raftr.chatRooms.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.chatRooms.ui.adapter.viewholder.ChatRoomNonMembersViewHolder
import com.dorralia.raftr.databinding.ChatRoomNonMembersItemBinding
import com.dorralia.raftr.utils.StatusChoices

/**
 * The channels of a raft. A tap opens a channel and a long press its options; rooms the user is
 * not in show the join (or cancel request) button.
 */
class ChatRoomsAdapter(
    private val joinPublicRoom: (room: Room, adapterPosition: Int) -> Unit,
    private val requestJoinPrivateRoom: (room: Room, adapterPosition: Int) -> Unit,
    private val openChatOptions: (room: Room, adapterPosition: Int) -> Unit,
    private val clickEvent: (room: Room, adapterPosition: Int) -> Unit,
    private val cancelJoinAction: (room: Room, adapterPosition: Int) -> Unit
) : RecyclerView.Adapter<ChatRoomsAdapter.BaseViewHolder<Room>>() {

    private val chatRooms = mutableListOf<Room>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Room> =
        ChatRoomNonMembersViewHolder(
            parent,
            ChatRoomNonMembersItemBinding.inflate(LayoutInflater.from(parent.context), parent, false),
            cancelJoinAction,
            joinPublicRoom,
            requestJoinPrivateRoom
        )

    override fun onBindViewHolder(holder: BaseViewHolder<Room>, position: Int) {
        val room = chatRooms[position]
        // A member has any rank other than NONE or INVITEE. A null rank counts as not a member, so
        // invitees and rooms without a rank show the join button.
        val isMember = room.myRank != null && room.myRank != StatusChoices.NONE && room.myRank != StatusChoices.INVITEE
        if (holder is ChatRoomNonMembersViewHolder) {
            holder.binding.tvJoinButton.visibility = if (isMember) View.GONE else View.VISIBLE
            // adapterPosition is read at tap time, so a row that moved since binding reports where
            // it is now.
            holder.binding.wrapperLayout.setOnClickListener { clickEvent(room, holder.adapterPosition) }
            holder.binding.wrapperLayout.setOnLongClickListener {
                openChatOptions(room, holder.adapterPosition)
                true
            }
        }
        holder.bind(room)
        // The button is hidden again after bind, so whatever bind does with it, members end up
        // without the join button.
        if (isMember && holder is ChatRoomNonMembersViewHolder) holder.binding.tvJoinButton.visibility = View.GONE
    }

    override fun getItemCount() = chatRooms.size

    fun setChatRooms(rooms: List<Room>) {
        chatRooms.clear()
        chatRooms.addAll(rooms)
        notifyDataSetChanged()
    }

    fun addChatRooms(rooms: List<Room>) {
        val start = chatRooms.size
        chatRooms.addAll(rooms)
        // Only the new range is announced, so the existing rows are not redrawn. For example, 20
        // rows plus 20 new ones inserts positions 20 to 39.
        notifyItemRangeInserted(start, rooms.size)
    }

    fun updateRoom(room: Room, adapterPosition: Int) {
        // A position outside the current list is ignored, for example one reported for a list that
        // has since been replaced with a shorter one.
        if (adapterPosition in chatRooms.indices) {
            chatRooms[adapterPosition] = room
            notifyItemChanged(adapterPosition)
        }
    }

    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }
}
