package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.databinding.FragmentOptionsBottomSheetBinding
import com.dorralia.raftr.events.comments.DeleteCommentEvent
import com.dorralia.raftr.events.comments.EditCommentEvent
import com.dorralia.raftr.utils.BusProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Edit or delete one comment of the post [postPk]; the comments screen acts on the events. */
class CommentBottomSheetFragment(
    private val postPk: String,
    private val comment: PostReply,
) : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentOptionsBottomSheetBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOptionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.sheetTitle.visibility = View.GONE
        val commentPk = comment.pk?.toString() ?: return dismiss()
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
