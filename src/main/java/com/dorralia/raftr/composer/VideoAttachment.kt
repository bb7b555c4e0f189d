package com.dorralia.raftr.composer

import android.net.Uri

/** A picked video in the composer's attached media: a one-entry map keyed [ComposerActivity.VIDEO_MEDIA]. */
class VideoAttachment(uri: Uri) : HashMap<String, Uri>() {
    init {
        put(ComposerActivity.VIDEO_MEDIA, uri)
    }
}
