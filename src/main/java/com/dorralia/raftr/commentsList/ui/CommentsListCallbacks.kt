package com.dorralia.raftr.commentsList.ui

import android.net.Uri
import com.dorralia.raftr.commentsList.ui.widget.AddCommentWidget
import com.dorralia.raftr.giphy.GiphyLibrary

// The handlers that the comments screen hands to its widget, permission requests, result
// launchers and GIF picker.

/** Sends what the widget holds: its first attachment with the text, or the text alone. */
internal fun sendCommentHandler(widget: AddCommentWidget, fragment: CommentsListFragment): (String) -> Unit =
    SetAddCommentWidgetCallback(widget, fragment)

internal fun CommentsListFragment.galleryPermissionCallback(): (Boolean) -> Unit = RequestGalleryPermissionCallback(this)

internal fun CommentsListFragment.pexelsPermissionCallback(): (Boolean) -> Unit = RequestPexelsPermissionCallback(this)

internal fun CommentsListFragment.cameraPermissionCallback(): (Boolean) -> Unit = RequestCameraPermissionCallback(this)

internal fun CommentsListFragment.cameraResultCallback() = CameraActivityResultCallback(this)

internal fun CommentsListFragment.galleryResultCallback() = GalleryActivityResultCallback(this)

internal fun CommentsListFragment.cropResultCallback() = CropActivityResultCallback(this)

internal fun CommentsListFragment.editCropResultCallback() = EditCropActivityResultCallback(this)

/** A picked GIF is attached to the comment by its link; sending uploads it as a GIF. */
internal fun CommentsListFragment.giphyLibraryListener(): GiphyLibrary.Listener = object : GiphyLibrary.Listener {
    override fun onGiphySelected(url: String) {
        addCommentWidget?.addMediaToMessage(Uri.parse(url))
    }
}
