package com.dorralia.raftr.reactions

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Reaction
import com.dorralia.raftr.databinding.ItemReactionBinding

/**
 * The reaction chips under a message or comment, in two rows of [maxWidth] / 2 pixels: one chip
 * per reaction group (emojis and count), then a chip for more reactions when [groupCount] is larger
 * than what fits, and a reply chip when [showReply]. Tapping a group reacts with its first emoji,
 * or takes the reaction back when it is the user's default reaction ([defaultReaction]).
 */
class ReactionsAdapter(
    private val maxWidth: Int,
    private val groupCount: Int,
    private val defaultReaction: Boolean,
    private val isMine: Boolean,
    private val showReply: Boolean = false,
    private val callbackAddReaction: (String) -> Unit,
    private val callbackRemoveReaction: (String) -> Unit,
    private val callbackMoreReactions: () -> Unit,
    private val callbackReply: () -> Unit
) : RecyclerView.Adapter<ReactionsAdapter.ReactionViewHolder>() {

    private val reactions = ArrayList<Reaction>()

    /** How many chips fit in one row. */
    val columns: Int
        get() = (maxWidth / 2 / CHIP_WIDTH_PX).coerceAtLeast(1)

    private val extraChips: Int
        get() = (if (hasMore()) 1 else 0) + (if (showReply) 1 else 0)

    private fun hasMore() = groupCount > reactions.size

    fun updateList(items: List<Reaction>) {
        reactions.clear()
        // Keeps room for the more/reply chips within the two rows.
        val room = (columns * 2 - (if (showReply) 1 else 0) - (if (groupCount > items.size || items.size > columns * 2 - (if (showReply) 1 else 0)) 1 else 0)).coerceAtLeast(1)
        reactions.addAll(items.take(room))
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ReactionViewHolder(ItemReactionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = reactions.size + extraChips

    override fun onBindViewHolder(holder: ReactionViewHolder, position: Int) {
        val text = holder.binding.reactionText
        text.setBackgroundColor(ContextCompat.getColor(text.context, if (isMine) R.color.twenty_percent_blue else R.color.lighter_grey))
        when {
            position < reactions.size -> {
                val reaction = reactions[position]
                text.text = "${reaction.emojis.joinToString("")} ${reaction.count}"
                val isDefault = defaultReaction && position == 0
                text.setOnClickListener {
                    if (isDefault) callbackRemoveReaction(reaction.group)
                    else callbackAddReaction(reaction.emojis.firstOrNull() ?: reaction.group)
                }
            }
            position == reactions.size && hasMore() -> {
                text.text = "+${groupCount - reactions.size}"
                text.setOnClickListener { callbackMoreReactions() }
            }
            else -> {
                text.setText(R.string.reply)
                text.setOnClickListener { callbackReply() }
            }
        }
    }

    class ReactionViewHolder(val binding: ItemReactionBinding) : RecyclerView.ViewHolder(binding.root)

    companion object {
        private const val CHIP_WIDTH_PX = 160
    }
}
