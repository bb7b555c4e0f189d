/*
 * Carries one non-null android Uri fixed at construction.
 */
package com.dorralia.raftr.events.userprofile

import android.net.Uri

class UpdateCroppedThumbnailEvent(val uri: Uri)
