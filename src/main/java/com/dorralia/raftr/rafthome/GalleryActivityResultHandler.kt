package com.dorralia.raftr.rafthome

import android.content.Intent
import android.net.Uri
import android.text.TextUtils

internal class GalleryActivityResultHandler(val fragment: RaftHomeFragment) :
    Function2<Boolean, Intent?, Unit> {
    override fun invoke(isOk: Boolean, data: Intent?) {
        if (isOk) {
            // Without a returned media URI, fall back to the pending photo path;
            // an empty returned URI sends nothing.
            val mediaUri: Uri? = if (data != null) {
                val returnedUri = data.data
                if (returnedUri != null) {
                    if (!TextUtils.isEmpty(returnedUri.toString())) returnedUri else null
                } else {
                    // currentPhotoPath is read at result time, so it must already hold the pending
                    // path.
                    Uri.parse(fragment.currentPhotoPath)
                }
            } else {
                Uri.parse(fragment.currentPhotoPath)
            }
            // Uri.parse never returns null, so only an empty returned URI skips sending.
            mediaUri?.let {
                fragment.sendMediaIntent(it)
            }
        }
    }
}
