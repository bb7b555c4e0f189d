package com.dorralia.raftr.commentsList.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Reaction
import com.dorralia.raftr.databinding.CommentItemBinding
import com.dorralia.raftr.storage.RaftrData

/**
 * Comments at [level] 0, or the replies of one comment at level 1. Comments carry their shown
 * replies in [PostReply.getReply].
 */
class CommentsListAdapter(
    private val level: Int,
    private val sharedPreferences: RaftrData,
    private val onReply: (PostReply) -> Unit,
    private val onShowOptions: (String, PostReply) -> Unit,
    private val onViewMoreReplies: (Int) -> Unit,
    private val onHideReplies: (Int) -> Unit,
    private val addReaction: (PostReply, String) -> Unit,
    private val removeReaction: (PostReply, String) -> Unit,
    private val showDetailedReactions: (PostReply) -> Unit
) : RecyclerView.Adapter<CommentsListAdapter.BaseViewHolder<PostReply>>() {

    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }

    private val items = ArrayList<PostReply>()
    private var post: Post = Post()
    private var raft: Raft? = null

    fun setPost(post: Post) {
        this.post = post
    }

    /** The raft of the comments; a list not told its post (a reply list, a list built anew) takes it as its post's raft. */
    fun setRaft(raft: Raft) {
        this.raft = raft
        if (post.raft == null) post.raft = raft
    }

    /** Adds the comments, replacing those already shown with the same pk. */
    fun updateList(comments: List<PostReply>) {
        comments.forEach { comment ->
            val index = items.indexOfFirst { it.pk == comment.pk }
            if (index >= 0) items[index] = comment else items.add(comment)
        }
        notifyDataSetChanged()
    }

    /** A new or changed comment, or a reply, which goes under its comment. */
    fun addOrUpdateItem(postReply: PostReply) {
        val parentPk = postReply.replyId
        if (parentPk == null || level > 0) {
            val index = items.indexOfFirst { it.pk == postReply.pk }
            if (index >= 0) {
                postReply.reply = postReply.reply ?: items[index].reply
                items[index] = postReply
                notifyItemChanged(index)
            } else {
                items.add(postReply)
                notifyItemInserted(items.size - 1)
            }
            return
        }
        val index = items.indexOfFirst { it.pk == parentPk }
        if (index < 0) return
        items[index].reply = merge(items[index].reply, listOf(postReply))
        notifyItemChanged(index)
    }

    /** Adds a page of replies under comment [commentId]. */
    fun showCommentReplies(replies: List<PostReply>, commentId: Int, hasMoreReplies: Boolean) {
        val index = items.indexOfFirst { it.pk == commentId }
        if (index < 0) return
        val comment = items[index]
        comment.reply = merge(comment.reply, replies)
        comment.hasMoreReplies = hasMoreReplies
        notifyItemChanged(index)
    }

    /** Folds the replies of comment [commentId] back to the first two. */
    fun hideCommentReplies(commentId: Int) {
        val index = items.indexOfFirst { it.pk == commentId }
        if (index < 0) return
        val comment = items[index]
        comment.reply = comment.reply?.take(FOLDED_REPLIES)
        comment.hasMoreReplies = (comment.repliesCount ?: 0) > FOLDED_REPLIES
        notifyItemChanged(index)
    }

    /** New reactions of a comment or of a reply, as the socket reports them. */
    fun updateReactions(commentId: Int, reactions: List<Reaction>, reactionsGroupCount: Int, hasDefaultReaction: Boolean) {
        items.forEachIndexed { index, comment ->
            val target = if (comment.pk == commentId) comment else comment.reply?.firstOrNull { it.pk == commentId }
            if (target != null) {
                target.reactions = reactions
                target.reactionsGroupCount = reactionsGroupCount
                target.hasDefaultReaction = hasDefaultReaction
                notifyItemChanged(index)
                return
            }
        }
    }

    private fun merge(current: List<PostReply>?, more: List<PostReply>): List<PostReply> {
        val merged = ArrayList(current.orEmpty())
        more.forEach { reply ->
            val index = merged.indexOfFirst { it.pk == reply.pk }
            if (index >= 0) merged[index] = reply else merged.add(reply)
        }
        return merged
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<PostReply> =
        CommentListViewHolder(
            post, raft, sharedPreferences, onReply, onShowOptions, onViewMoreReplies, onHideReplies,
            addReaction, removeReaction, showDetailedReactions, level,
            CommentItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )

    override fun onBindViewHolder(holder: BaseViewHolder<PostReply>, position: Int) = holder.bind(items[position])

    override fun getItemCount() = items.size

    private companion object {
        const val FOLDED_REPLIES = 2
    }
}
