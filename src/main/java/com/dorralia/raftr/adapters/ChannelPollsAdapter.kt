/*
 * Copies the given poll messages into its own list, so later changes to the caller's list are not
 * seen. set replaces the whole list and add appends to it. Each row shows who shared the poll and
 * the title of the poll's post. A tap posts a PostClicked event with that post on the shared bus.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ChatMessageLike
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemProfileRowBinding
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/** The polls shared in a channel: who shared each and its title; a tap opens the poll's post. */
class ChannelPollsAdapter(
    private val context: Context,
    private val ownProfile: Profile?,
    polls: List<ChatMessageLike>,
) : RecyclerView.Adapter<ChannelPollsAdapter.PollViewHolder>() {
    private val polls = polls.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PollViewHolder(ItemProfileRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: PollViewHolder, position: Int) {
        val message = polls[position]
        val author = message.author
        with(holder.binding) {
            loadUsingSharp(author?.profileImage?.url, userImage, R.dimen.sharp_square_profile_size, context)
            // Requires a known author; otherwise a null author and a null own profile would both
            // give null pks and the row would read as "you".
            userName.text = if (author != null && author.pk == ownProfile?.pk) context.getString(R.string.you) else author?.name
            userSubtitle.text = message.post?.title
            actionButton.visibility = View.GONE
            secondaryButton.visibility = View.GONE
            checkbox.visibility = View.GONE
            // Messages without a post ignore the tap.
            root.setOnClickListener { message.post?.let { BusProvider.getInstance().post(PostClicked(it, false)) } }
        }
    }

    override fun getItemCount() = polls.size

    /** Replaces the shown polls. */
    fun set(newPolls: List<ChatMessageLike>) {
        polls.clear()
        polls.addAll(newPolls)
        // Redraws every row, since the old and new lists are not compared.
        notifyDataSetChanged()
    }

    fun add(more: List<ChatMessageLike>) {
        val start = polls.size
        polls.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    class PollViewHolder(val binding: ItemProfileRowBinding) : RecyclerView.ViewHolder(binding.root)
}
