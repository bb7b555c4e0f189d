/*
 * Shows rooms, each with a check box that reflects the single selected room, matched by pk. A row
 * tap records the room, then refreshes both the previously chosen row and the tapped one, so at
 * most one box is checked. The check box itself ignores taps, so the choice changes only through
 * the row.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.utils.loadUsingSharp

/** Channels to share into; one can be chosen at a time. */
class ChooseChannelAdapter(
    rooms: List<Room>?,
    private val context: Context?,
) : RecyclerView.Adapter<ChooseChannelAdapter.ChannelViewHolder>() {
    private val rooms = rooms.orEmpty().toMutableList()

    var selectedRoom: Room? = null
        private set

    /** The chosen room's pk, 0 while none is chosen. */
    val selectedRoomId: Long
        get() = selectedRoom?.pk ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChannelViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val room = rooms[position]
        with(holder.binding) {
            loadUsingSharp(room.image, icon, R.dimen.sharp_square_thumbnail_size, context)
            title.text = room.name
            subtitle.visibility = View.GONE
            actionIcon.visibility = View.GONE
            checkbox.setOnCheckedChangeListener(null)
            checkbox.isChecked = room.pk == selectedRoom?.pk
            checkbox.isClickable = false
            root.setOnClickListener {
                // Looked up before selectedRoom changes, so this is the old choice; -1 when
                // nothing was chosen yet, and then only the tapped row is refreshed.
                val previous = rooms.indexOfFirst { it.pk == selectedRoom?.pk }
                selectedRoom = room
                if (previous >= 0) notifyItemChanged(previous)
                // Uses the holder's current position rather than the position it was bound at,
                // which can be out of date after inserts.
                notifyItemChanged(holder.bindingAdapterPosition)
            }
        }
    }

    override fun getItemCount() = rooms.size

    fun addRooms(more: List<Room>?) {
        // A null or empty batch changes and notifies nothing.
        if (more.isNullOrEmpty()) return
        val start = rooms.size
        rooms.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    class ChannelViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
