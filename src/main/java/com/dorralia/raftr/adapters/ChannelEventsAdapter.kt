/*
 * Binds a channel's event messages, read through each message's post, to text rows that show the
 * post's first image, the event title and its start date and time. The list belongs to the caller
 * and only grows, at its end, through add. raftrData is filled in at construction from the Koin
 * global container through the members injector, so a Koin context must already be started when
 * the adapter is created.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ChatMessageLike
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.loadUsingSharp
import org.koin.core.context.GlobalContext
import javax.inject.Inject

/** The events shared in a channel: picture, title and start; a tap opens the event's post. */
class ChannelEventsAdapter(
    private val context: Context,
    private val events: MutableList<ChatMessageLike>,
    private val callbackPostClicked: (Post) -> Unit,
) : RecyclerView.Adapter<ChannelEventsAdapter.EventViewHolder>() {

    @JvmField
    @Inject
    var raftrData: RaftrData? = null

    init {
        ChannelEventsAdapter_MembersInjector.injectRaftrData(this, GlobalContext.get().get())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EventViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        val post = events[position].post
        val event = post?.event
        with(holder.binding) {
            loadUsingSharp(post?.images?.firstOrNull()?.url, icon, R.dimen.sharp_square_thumbnail_size, context)
            // The event's title is preferred; a post without an event shows the post's own title.
            title.text = event?.title ?: post?.title
            // Formats the start with the device's locale, showing date and time; a missing event
            // or start date leaves the subtitle empty.
            subtitle.text = event?.startDate?.let {
                DateUtils.formatDateTime(context, it.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
            }
            actionIcon.visibility = View.GONE
            checkbox.visibility = View.GONE
            // Rows whose message has no post ignore the tap.
            root.setOnClickListener { post?.let(callbackPostClicked) }
        }
    }

    override fun getItemCount() = events.size

    fun add(more: List<ChatMessageLike>) {
        val start = events.size
        events.addAll(more)
        // Appends at the end, so rows already shown keep their positions.
        notifyItemRangeInserted(start, more.size)
    }

    class EventViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
