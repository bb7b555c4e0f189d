package com.dorralia.raftr.events.chat

import android.net.Uri

/**
 * Pairs a Uri with an Int position; neither may be null.
 */
class AttachedMediaUriCropEvent(val position: Int, val uri: Uri)
