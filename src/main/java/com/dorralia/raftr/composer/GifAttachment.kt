package com.dorralia.raftr.composer

import android.net.Uri

/** A picked GIF in the composer's attached media: a one-entry map keyed [ComposerActivity.GIPHY_MEDIA]. */
class GifAttachment(uri: Uri) : HashMap<String, Uri>() {
    init {
        put(ComposerActivity.GIPHY_MEDIA, uri)
    }
}
