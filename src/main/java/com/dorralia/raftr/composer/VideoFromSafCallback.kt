/*
 * Appends the given video URI to the composer's attached media as a VideoAttachment, then
 * refreshes the preview.
 */
package com.dorralia.raftr.composer

import android.net.Uri

class VideoFromSafCallback(private val composer: ComposerActivity) : (Uri) -> Unit {
    override fun invoke(videoUri: Uri) {
        composer.viewModel.attachedMedia.add(VideoAttachment(videoUri))
        composer.updateImagePreview()

    }
}
