/*
 * Binds a caller-owned list of bookmarked messages to profile rows. add, remove and refreshPoll
 * change that same list and notify only the positions they touch, so the caller sees every change.
 * A tap on the author's picture posts a ProfileClicked event on the shared bus. A tap on the row
 * goes to callbackPostClicked only when the message carries a post.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemProfileRowBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * Bookmarked chat messages: the author and the text (or the shared post's or poll's title). A tap
 * on a message that shares a post opens the post.
 */
class BookmarksAdapter(
    private val context: Context,
    private val ownProfile: Profile,
    private val bookmarks: MutableList<MessageDetail>,
    private val callbackPostClicked: (Post) -> Unit,
) : RecyclerView.Adapter<BookmarksAdapter.BookmarkViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BookmarkViewHolder(ItemProfileRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        val message = bookmarks[position]
        val author = message.author
        with(holder.binding) {
            loadUsingSharp(author?.profileImage?.url, userImage, R.dimen.sharp_square_profile_size, context)
            // The owner's own messages read as "you"; a message without an author shows no name.
            userName.text = if (author?.pk == ownProfile.pk) context.getString(R.string.you) else author?.name
            // A poll's title wins over a post's title, which wins over the plain message text.
            userSubtitle.text = message.poll?.title ?: message.post?.title ?: message.text
            actionButton.visibility = View.GONE
            secondaryButton.visibility = View.GONE
            checkbox.visibility = View.GONE
            userImage.setOnClickListener {
                author?.let { BusProvider.getInstance().post(ProfileClicked(it.pk, it.name, it.profileImage?.url)) }
            }
            // Messages without a post ignore the tap.
            root.setOnClickListener { message.post?.let(callbackPostClicked) }
        }
    }

    override fun getItemCount() = bookmarks.size

    fun add(more: List<MessageDetail>) {
        val start = bookmarks.size
        bookmarks.addAll(more)
        // New rows go at the end; notifying from the old size keeps earlier positions unchanged.
        notifyItemRangeInserted(start, more.size)
    }

    fun remove(position: Int) {
        // Positions outside the list are ignored instead of throwing.
        if (position !in bookmarks.indices) return
        bookmarks.removeAt(position)
        notifyItemRemoved(position)
    }

    /** Shows the new state of a poll in the message that carries it. */
    fun refreshPoll(poll: Poll?) {
        poll ?: return
        // Only the first message whose poll has the same pk is updated; a poll not in the list
        // changes nothing.
        val index = bookmarks.indexOfFirst { it.poll?.pk == poll.pk }
        if (index >= 0) {
            bookmarks[index].poll = poll
            notifyItemChanged(index)
        }
    }

    class BookmarkViewHolder(val binding: ItemProfileRowBinding) : RecyclerView.ViewHolder(binding.root)
}
