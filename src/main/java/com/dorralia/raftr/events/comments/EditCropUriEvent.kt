package com.dorralia.raftr.events.comments

import android.net.Uri

/**
 * Holds a non-null Uri followed by an Int position.
 */
class EditCropUriEvent(val uri: Uri, val position: Int)
