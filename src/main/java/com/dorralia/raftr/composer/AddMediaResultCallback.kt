/*
 * Routes a media picker or camera result into the composer. With no data or clipData, it treats
 * the result as a camera capture and reads the composer's currentPhotoPath. With clipData it
 * handles one or many picked items, and with only data it handles a single pick. Images are added
 * to the post. A non-image goes through getVideoFromSAF, unless images are already attached, in
 * which case the mixed-media alert is shown instead.
 */
package com.dorralia.raftr.composer

import android.content.ClipData
import android.content.Intent
import android.net.Uri

import com.dorralia.raftr.utils.FileUtils

class AddMediaResultCallback(private val composer: ComposerActivity) : (Boolean, Intent?) -> Unit {
    override fun invoke(isSuccess: Boolean, intent: Intent?) {
        if (!isSuccess) {
            return
        }

        val uriList = mutableListOf<Uri>()
        // A missing intent, or one carrying neither data nor clipData, takes the camera path; if
        // currentPhotoPath is null, nothing happens.
        if (intent == null || (intent.data == null && intent.clipData == null)) { //prob take photo
            val photoPath = composer.currentPhotoPath
            if (photoPath != null) {
                val uri = Uri.parse(photoPath)
                if (FileUtils.isImage(composer, uri)) {
                    composer.addCameraMediaToPost(uri)
                } else {
                    composer.getVideoFromSAF(uri)
                }
            }
        } else if (intent.clipData != null) { // photo/gif or video pick list
            intent.clipData?.let { clip ->
                if (clip.itemCount == 1) { // single item picked
                    val item = clip.getItemAt(0)
                    if (FileUtils.isImage(composer, item.uri)) {
                        uriList.add(item.uri)
                        composer.addMediaToPost(uriList, true)
                    } else if (composer.hasAttachedImages()) {
                        composer.showMixedMediaAlert()
                    } else {
                        composer.getVideoFromSAF(item.uri)
                    }
                    return
                }

                // With several items, each non-image shows the alert and is skipped, so two images
                // and one video add the two images and show the alert once.
                for (i in 0 until clip.itemCount) {
                    val item: ClipData.Item = clip.getItemAt(i)
                    if (FileUtils.isImage(composer, item.uri)) {
                        uriList.add(item.uri)
                    } else {
                        composer.showMixedMediaAlert()
                    }
                }
                if (uriList.isNotEmpty())
                    composer.addMediaToPost(uriList, false)
            }
        } else if (intent.data != null) { // single item pick
            val uri = intent.data
            if (uri != null) {
                if (FileUtils.isImage(composer, uri)) {
                    uriList.add(uri)
                    composer.addMediaToPost(uriList, true)
                } else if (composer.hasAttachedImages()) {
                    composer.showMixedMediaAlert()
                } else {
                    composer.getVideoFromSAF(uri)
                }
            }
        }
    }
}
