/*
 * Reads the cropped media URI from the "media_uri" extra of a successful result and hands it to
 * the fragment's preview. The SDK check uses the typed getParcelableExtra from Android 13 on.
 */
package com.dorralia.raftr.raftComposer

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable

class CropImageActivityResultHandler(private val fragment: RaftComposerFragment) : (Boolean, Intent?) -> Unit {
	override fun invoke(success: Boolean, intent: Intent?) {
		if (success && intent != null) {
			val mediaUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				intent.getParcelableExtra("media_uri", Uri::class.java)
			} else {
				intent.getParcelableExtra<Parcelable>("media_uri") as? Uri
			}

			mediaUri?.let {
				fragment.updateImagePreview(it)
			}
		}
	}
}
