/*
 * Sends a comment, choosing the upload path from the first media item attached to the widget.
 * Image URIs with the https scheme go to uploadGiphy as strings. Other images are loaded from
 * memory and uploaded. Videos are uploaded only when loading them succeeds. With no media
 * attached, the text is posted as a plain comment.
 */
package com.dorralia.raftr.commentsList.ui

import com.dorralia.raftr.commentsList.ui.widget.AddCommentWidget
import com.dorralia.raftr.utils.FileUtils

internal class SetAddCommentWidgetCallback(
    private val widget: AddCommentWidget,
    private val commentsListFragment: CommentsListFragment
) : (String) -> Unit {
    override fun invoke(message: String) {
        if (widget.getImagesList().isNotEmpty()) {
            // Only the first item in the list is sent with this message.
            widget.getImagesList().first().let {
                if (FileUtils.isImage(commentsListFragment.requireContext(), it)) {
                    when (it.scheme) {
                        "https" -> {
                            commentsListFragment.viewModel.uploadGiphy(it.toString(), message)
                        }
                        else -> {
                            commentsListFragment.viewModel.uploadImage(FileUtils.getImageFromMemory(commentsListFragment.requireContext(), it), message)
                        }
                    }
                } else {
                    // If getVideoFromMemory returns null, no upload is made and the text is not
                    // posted either.
                    FileUtils.getVideoFromMemory(commentsListFragment.requireContext(), it)?.also { video ->
                        commentsListFragment.viewModel.uploadVideo(video, message)
                    }
                }
            }
        } else {
            commentsListFragment.postComment(message)
        }
    }
}
