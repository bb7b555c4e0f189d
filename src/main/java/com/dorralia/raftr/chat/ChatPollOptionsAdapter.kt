/*
 * Lists the approved options of a chat poll as two-line rows: the option text, with a check mark
 * for the user's vote, and a vote line. A tap on a row hands that option to onOptionClicked.
 * Positions and the item count both come from the same filtered list.
 */
package com.dorralia.raftr.chat

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.PollOptionRest

/** The options of a poll sent in a chat, with their votes; the user's vote is marked. */
class ChatPollOptionsAdapter(
    private val chatMessage: MessageDetail,
    private val onOptionClicked: (PollOptionRest) -> Unit
) : RecyclerView.Adapter<ChatPollOptionsAdapter.OptionViewHolder>() {

    /**
     * The list is recomputed on each access: a message with no poll gives an empty list, and
     * unapproved options are dropped, so positions count approved options only.
     */
    private val options: List<PollOptionRest>
        get() = chatMessage.poll?.options.orEmpty().filter { it.isApproved }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OptionViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val option = options[position]
        val voted = chatMessage.poll?.myVote?.pk == option.pk
        val context = holder.itemView.context
        holder.text.text = if (voted) "✓ ${option.text.orEmpty()}" else option.text.orEmpty()
        // The vote count picks the plural form and is passed again as a format argument, followed
        // by the percentage.
        holder.votes.text = context.resources.getQuantityString(
            R.plurals.poll_option_votes, option.votes.count, option.votes.count, option.votes.percentage
        )
        holder.itemView.setOnClickListener { onOptionClicked(option) }
    }

    override fun getItemCount() = options.size

    class OptionViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(android.R.id.text1)
        val votes: TextView = view.findViewById(android.R.id.text2)
    }
}
