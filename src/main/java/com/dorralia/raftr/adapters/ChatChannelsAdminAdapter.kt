/*
 * Lays out the caller's channel list and, while allowCreate is on, one extra create row at
 * position channels.size. getItemViewType tells the two apart, and onBindViewHolder uses it to
 * bind either kind of row. Edits and deletes go back through the constructor callbacks, while the
 * create row posts CreateNewChannelEvent on the shared bus. Both kinds share one layout, so every
 * bind sets the action icon's visibility again for a recycled holder.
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
import com.dorralia.raftr.events.contentsettings.CreateNewChannelEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * A raft's custom chat channels for its admins: a tap edits a channel, its close icon deletes it.
 * While creating is allowed, a last row starts a new channel.
 */
class ChatChannelsAdminAdapter(
    private val context: Context,
    private val channels: MutableList<Room>,
    private val callbackDelete: (Room) -> Unit,
    private val callbackEdit: (Room) -> Unit,
) : RecyclerView.Adapter<ChatChannelsAdminAdapter.ChannelViewHolder>() {
    private var allowCreate = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChannelViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * With 3 channels, positions 0 to 2 are channels and 3 is the create row, which exists only
     * while getItemCount counts it.
     */
    override fun getItemViewType(position: Int) = if (position == channels.size) CREATE else CHANNEL

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        with(holder.binding) {
            checkbox.visibility = View.GONE
            subtitle.visibility = View.GONE
            if (getItemViewType(position) == CREATE) {
                icon.setImageResource(R.drawable.ic_plus)
                title.setText(R.string.create_new_channel)
                actionIcon.visibility = View.GONE
                root.setOnClickListener { BusProvider.getInstance().post(CreateNewChannelEvent()) }
                // Returns early so the channel binding below never indexes past the end of
                // channels.
                return
            }
            val room = channels[position]
            loadUsingSharp(room.image, icon, R.dimen.sharp_square_thumbnail_size, context)
            title.text = room.name
            // Shown explicitly because a holder last bound as the create row had it hidden.
            actionIcon.visibility = View.VISIBLE
            actionIcon.setImageResource(R.drawable.ic_close)
            actionIcon.setOnClickListener { callbackDelete(room) }
            root.setOnClickListener { callbackEdit(room) }
        }
    }

    override fun getItemCount() = channels.size + if (allowCreate) 1 else 0

    fun setAllowCreate(allow: Boolean) {
        // A repeat call with the same value does nothing, so the create row is never inserted or
        // removed twice.
        if (allow == allowCreate) return
        allowCreate = allow
        // The create row sits at channels.size, so that is the position where it appears or
        // disappears.
        if (allow) notifyItemInserted(channels.size) else notifyItemRemoved(channels.size)
    }

    fun addChannels(more: List<Room>) {
        val start = channels.size
        channels.addAll(more)
        // New channels go in before the create row, which moves down by more.size.
        notifyItemRangeInserted(start, more.size)
    }

    class ChannelViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)

    private companion object {
        const val CHANNEL = 0
        const val CREATE = 1
    }
}
