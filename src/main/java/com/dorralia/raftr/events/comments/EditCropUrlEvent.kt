package com.dorralia.raftr.events.comments

import android.net.Uri

/**
 * Same shape as EditCropUriEvent: a Uri and then a position.
 */
class EditCropUrlEvent(val uri: Uri, val position: Int)
