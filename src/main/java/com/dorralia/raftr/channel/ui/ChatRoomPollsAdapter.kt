/*
 * Shows poll messages in a RecyclerView, binding each one through ChatReceivedPollViewHolder and
 * forwarding vote, remove-vote and votes-click events to the constructor callbacks. The list lives
 * only here and changes through updateList and updateMessage, which also send the matching change
 * notifications.
 */
package com.dorralia.raftr.channel.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.chat.ChatReceivedPollViewHolder
import com.dorralia.raftr.databinding.ItemChatPollReceivedBinding

class ChatRoomPollsAdapter(
    private val callBackVoteOption: (message: MessageDetail, option: PollOptionRest) -> Unit,
    private val callBackRemoveVote: (message: MessageDetail, option: PollOptionRest) -> Unit,
    private val callbackVotesClick: (MessageDetail) -> Unit,
) :
    RecyclerView.Adapter<ChatRoomPollsAdapter.BaseViewHolder<*>>() {

    companion object {
        private const val TYPE_POLL = 0
    }

    private val list = mutableListOf<MessageDetail>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            TYPE_POLL -> {
                val binding = ItemChatPollReceivedBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )

                // Only the vote, remove-vote and votes-click lambdas reach this adapter's
                // callbacks; the other lambdas are empty.
                ChatReceivedPollViewHolder(
                    binding,
                    false,
                    {},
                    { message, option ->
                        callBackVoteOption(message, option)
                    },
                    { message, option ->
                        callBackRemoveVote(message, option)
                    },
                    { },
                    { message -> callbackVotesClick(message) },
                    {},
                    {},
                    {})
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        // onCreateViewHolder only builds ChatReceivedPollViewHolder, so this check passes for
        // every holder it creates.
        if (holder is ChatReceivedPollViewHolder) {
            holder.bind(list[position])
        }
    }

    override fun getItemCount() = list.size

    fun updateList(items: List<MessageDetail>, clearList: Boolean = false) {
        if (clearList) {
            list.clear()
        }
        // This is read after the optional clear, so a replaced list starts at 0. Appending 2 items
        // to 3 existing ones notifies an insert of 2 at index 3.
        val oldSize = list.size
        list.addAll(items)
        if (clearList) notifyDataSetChanged()
        else notifyItemRangeInserted(oldSize, items.size)
    }

    fun updateMessage(message: MessageDetail) {
        // Only the first message with the same pk is replaced; if none matches, nothing changes
        // and nothing is notified.
        list.withIndex().find { it.value.pk == message.pk }?.let { (i, _) ->
            list[i] = message
            notifyItemChanged(i)
        }
    }


    /**
     * Every row is a poll, so the else branch in onCreateViewHolder is never reached from this
     * adapter.
     */
    override fun getItemViewType(position: Int): Int {
        return TYPE_POLL
    }

    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }
}
