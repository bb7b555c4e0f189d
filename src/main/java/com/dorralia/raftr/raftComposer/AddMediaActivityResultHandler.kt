/*
 * Routes a successful add-media result to the fragment. A returned URI goes to the image or video
 * import, depending on FileUtils.isImage.
 */
package com.dorralia.raftr.raftComposer

import android.content.Intent
import android.net.Uri

import com.dorralia.raftr.utils.FileUtils

class AddMediaActivityResultHandler(private val fragment: RaftComposerFragment) : (Boolean, Intent?) -> Unit {
	override fun invoke(success: Boolean, intent: Intent?) {
		if (success) {
			if (intent?.data != null || intent?.clipData != null) {
				intent.data?.let {
					if (FileUtils.isImage(fragment.requireContext(), it)) {
						fragment.getMediaFromSAF(it)
					} else {
						fragment.getVideoFromSAF(it)
					}
				}
			} else {
				// Camera capture we need to go from path
				if (fragment.currentPhotoPath != null) {
					val photoUri = Uri.parse(fragment.currentPhotoPath!!)
					if (FileUtils.isImage(fragment.requireContext(), photoUri)) {
						fragment.addSelectedMediaFromFile(photoUri)
					} else {
						fragment.getVideoFromSAF(photoUri)
					}
				}
			}
		}
	}
}
