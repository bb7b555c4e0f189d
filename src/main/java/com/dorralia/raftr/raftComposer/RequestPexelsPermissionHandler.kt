/*
 * Calls the fragment's openPexels only when permission is granted; a denied result changes
 * nothing.
 */
package com.dorralia.raftr.raftComposer

class RequestPexelsPermissionHandler(private val fragment: RaftComposerFragment) : (Boolean) -> Unit {
	override fun invoke(permissionGranted: Boolean) {
		if (permissionGranted) {
			fragment.openPexels()
		}
	}
}
