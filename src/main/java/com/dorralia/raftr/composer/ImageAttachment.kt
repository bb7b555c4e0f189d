package com.dorralia.raftr.composer

import android.net.Uri

/** A picked image in the composer's attached media: a one-entry map keyed [ComposerActivity.IMAGE_MEDIA]. */
class ImageAttachment(uri: Uri) : HashMap<String, Uri>() {
    init {
        put(ComposerActivity.IMAGE_MEDIA, uri)
    }
}
