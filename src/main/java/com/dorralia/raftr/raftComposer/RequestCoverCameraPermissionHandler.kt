/*
 * Opens the camera with openCamera's default argument once permission is granted; a denial does
 * nothing.
 */
package com.dorralia.raftr.raftComposer

class RequestCoverCameraPermissionHandler(private val fragment: RaftComposerFragment) : (Boolean) -> Unit {
	override fun invoke(permissionGranted: Boolean) {
		if (permissionGranted) {
			fragment.openCamera()
		}
	}
}
