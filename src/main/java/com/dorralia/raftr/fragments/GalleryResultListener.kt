/*
 * Hands a photo URI to the fragment's sendMediaIntent once the permission result is true. A
 * returned intent is treated as a gallery pick. With no intent, the URI is parsed from the
 * fragment's currentPhotoPath.
 */
package com.dorralia.raftr.fragments

import android.content.Intent
import android.net.Uri
import android.text.TextUtils

internal class GalleryResultListener(private val fragment: RaftPostsFragment) : (Boolean, Intent?) -> Unit{

    override fun invoke(canTakePhoto: Boolean, intent: Intent?) {
        if (canTakePhoto) {
            // Photo
            var photoUri: Uri? = null
            var isFromGallery = false

            intent?.let{
                isFromGallery = true
                val data = it.data
                // A returned but empty uri sends nothing; a missing one falls back to the photo path
                photoUri = if (data != null) {
                    if (!TextUtils.isEmpty(data.toString())) data else null
                } else {
                    Uri.parse(fragment.currentPhotoPath)
                }
            }

            // With no intent, photoUri is still null at this point, so currentPhotoPath is the
            // only source.
            if (!isFromGallery) {
                photoUri = Uri.parse(fragment.currentPhotoPath)
            }

            photoUri?.let {
                with(fragment) {
                    sendMediaIntent(it)
                }
            }
        }
    }
}
