/*
 * Carries one non-null android Uri that is read-only.
 */
package com.dorralia.raftr.events.raftsettings

import android.net.Uri

class UpdateCroppedImageThumbnailEvent(val uri: Uri)
