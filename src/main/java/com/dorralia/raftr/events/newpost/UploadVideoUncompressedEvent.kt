/*
 * Carries the video as a non-null android Uri.
 */
package com.dorralia.raftr.events.newpost

import android.net.Uri

class UploadVideoUncompressedEvent(val uri: Uri)
