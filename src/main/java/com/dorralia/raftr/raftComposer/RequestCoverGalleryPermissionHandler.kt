/*
 * Opens the gallery with openGallery's default argument once permission is granted; a denial does
 * nothing.
 */
package com.dorralia.raftr.raftComposer

class RequestCoverGalleryPermissionHandler(private val fragment: RaftComposerFragment) : (Boolean) -> Unit {
	override fun invoke(permissionGranted: Boolean) {
		if (permissionGranted) {
			fragment.openGallery()
		}
	}
}
