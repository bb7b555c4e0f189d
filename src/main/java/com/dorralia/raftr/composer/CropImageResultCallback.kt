/*
 * Reads the cropped image URI from the media_uri extra of a successful crop result and adds it to
 * the post; a missing or non-Uri extra is ignored.
 */
package com.dorralia.raftr.composer

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable

class CropImageResultCallback(private val composer: ComposerActivity) : (Boolean, Intent?) -> Unit {
    override fun invoke(isSuccess: Boolean, intent: Intent?) {
        if (isSuccess && intent != null) {
            // Android 13 and later use the typed lookup; older versions use the deprecated untyped
            // call with an as? cast that gives null for other types.
            val mediaUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("media_uri", Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>("media_uri") as? Uri
            }
            mediaUri?.let { composer.addCroppedMediaToPost(it) }
        }
    }
}
