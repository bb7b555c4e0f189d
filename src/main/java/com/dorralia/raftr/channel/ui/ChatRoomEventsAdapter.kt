/*
 * Shows a channel's event messages as event preview cards. The owning screen fills the list
 * through updateList and gets each tapped message back through onEventClicked. The viewer's
 * profile is passed to every preview.
 */
package com.dorralia.raftr.channel.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ViewPreviewEventBinding
import com.dorralia.raftr.preview.setEventInfo

/** The event messages of a channel, each shown as an event preview. */
class ChatRoomEventsAdapter(
    private val profile: Profile,
    private val onEventClicked: (MessageDetail) -> Unit
) : RecyclerView.Adapter<ChatRoomEventsAdapter.EventViewHolder>() {

    /**
     * Owned by this adapter; callers change it only through updateList.
     */
    private val list = mutableListOf<MessageDetail>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EventViewHolder(ViewPreviewEventBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        val message = list[position]
        // setEventInfo runs only when the message carries a post.
        message.post?.let { setEventInfo(holder.binding, it, profile) }
        // The whole message is passed back, not just its post.
        holder.binding.root.setOnClickListener { onEventClicked(message) }
    }

    override fun getItemCount() = list.size

    /** Appends by default; pass true to replace the list. */
    fun updateList(messages: List<MessageDetail>, clearList: Boolean = false) {
        if (clearList) list.clear()
        list.addAll(messages)
        // A full rebind, since clearing and appending can both shift positions.
        notifyDataSetChanged()
    }

    class EventViewHolder(val binding: ViewPreviewEventBinding) : RecyclerView.ViewHolder(binding.root)
}
