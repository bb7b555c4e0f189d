/*
 * Calls fragment.openGallery(false) only when permission is granted; a denied request is simply
 * ignored.
 */
package com.dorralia.raftr.raftComposer

class RequestIconGalleryPermissionHandler(private val fragment: RaftComposerFragment) : (Boolean) -> Unit {
	override fun invoke(permissionGranted: Boolean) {
		if (permissionGranted) {
			fragment.openGallery(false)
		}
	}
}
