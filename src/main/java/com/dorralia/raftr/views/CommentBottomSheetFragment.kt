package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.dorralia.raftr.events.MemberFollow
import com.dorralia.raftr.events.MemberUnfollow
import com.dorralia.raftr.events.comments.DeleteCommentEvent
import com.dorralia.raftr.events.comments.EditCommentEvent
import com.dorralia.raftr.utils.BusProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The options of one comment for the viewer [viewerPk]: on their own comment, edit or delete it;
 * on someone else's, follow or unfollow its author. The comments screen acts on the events.
 */
class CommentBottomSheetFragment(
    private val viewerPk: String = "",
    private val comment: PostReply = PostReply(),
) : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentOptionsBottomSheetBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.visibility = View.GONE
        // A sheet that the system recreates has an empty comment, with no pk, so it closes at once.
        val commentPk = comment.pk?.toString() ?: return dismiss()
        val author = comment.author
        if (author != null && author.pk.toString() != viewerPk) {
            binding.optionsContainer.addOptionRow(getString(if (author.following) R.string.unfollow else R.string.follow)) {
                BusProvider.getInstance().post(
                    if (author.following) MemberUnfollow(author.pk.toString()) else MemberFollow(author.pk.toString(), author.analyticsId)
                )
                author.following = !author.following
                dismiss()
            }
            return
        }
        binding.optionsContainer.addOptionRow(getString(R.string.edit)) {
            BusProvider.getInstance().post(EditCommentEvent(commentPk, comment.text, comment.image, comment.video))
            dismiss()
        }
        binding.optionsContainer.addOptionRow(getString(R.string.delete)) {
            BusProvider.getInstance().post(DeleteCommentEvent(commentPk))
            dismiss()
        }
    }
}
