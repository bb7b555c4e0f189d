/*
 * Turns a successful attachment-pick result into a URI list, taken from clipData when present or
 * else from the single data URI, and passes it to the composer.
 */
package com.dorralia.raftr.composer

import android.content.Intent
import android.net.Uri

class AddAttachmentResultCallback(private val composer: ComposerActivity) : (Boolean, Intent?) -> Unit {
    override fun invoke(isSuccess: Boolean, intent: Intent?) {
        if (isSuccess && intent != null) {
            val uris = mutableListOf<Uri>()
            if (intent.clipData != null) {
                val clipData = intent.clipData
                for (i in 0 until clipData!!.itemCount) {
                    uris.add(clipData.getItemAt(i).uri)
                }
            } else {
                uris.add(intent.data as Uri)
            }
            // Runs on the same list just before the upload.
            composer.removeInvalidFileFormats(uris)
            composer.uploadFiles(uris)
        }
    }
}
