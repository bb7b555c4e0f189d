/*
 * Rebuilds the composer's media from the image viewer's result. On success it may reopen the
 * add-media dialog. It then splits the returned images_list into remote ImageResponse entries,
 * which replace the post's images, and local Uris, which replace attachedMedia as Gif or Image
 * attachments chosen by MIME type. The preview is refreshed on every successful result, even when
 * no list comes back.
 */
package com.dorralia.raftr.composer

import android.content.Intent
import android.net.Uri

import com.dorralia.raftr.adapters.getMediaType
import com.dorralia.raftr.api.entities.ImageResponse

class ShowImagesResultCallback(private val composer: ComposerActivity) : (Boolean, Intent?) -> Unit {
    override fun invoke(isSuccess: Boolean, intent: Intent?) {
        if (isSuccess) {
            if (intent?.hasExtra("add_media") == true) {
                composer.showAddMediaDialog()
            }

            intent?.extras?.let {
                @Suppress("DEPRECATION")
                val rawList = it.get("images_list") as ArrayList<*>?
                rawList?.let { list ->
                    val remoteImages = mutableListOf<ImageResponse>()
                    val localUris = mutableListOf<Uri>()

                    // Items of any other type are skipped.
                    for (item in list) {
                        when (item) {
                            is ImageResponse -> remoteImages.add(item)
                            is Uri -> localUris.add(item)
                        }
                    }

                    // If post is null, the remote images are dropped, but local attachments are
                    // still rebuilt.
                    composer.viewModel.post?.images = remoteImages
                    // A new list replaces the old attachments, so only local Uris returned in
                    // images_list remain attached.
                    composer.viewModel.attachedMedia = mutableListOf()
                    for (localUri in localUris) {
                        val type = getMediaType(composer, localUri)
                        if (type == "image/gif")
                            composer.viewModel.attachedMedia.add(GifAttachment(localUri))
                        else
                            composer.viewModel.attachedMedia.add(ImageAttachment(localUri))
                    }
                }

            }
            composer.updateImagePreview()
        }
    }
}
