/*
 * Calls fragment.openCamera(false) only when permission is granted; a denied request is simply
 * ignored.
 */
package com.dorralia.raftr.raftComposer

class RequestIconCameraPermissionHandler(private val fragment: RaftComposerFragment) : (Boolean) -> Unit {
	override fun invoke(permissionGranted: Boolean) {
		if (permissionGranted) {
			fragment.openCamera(false)
		}
	}
}
