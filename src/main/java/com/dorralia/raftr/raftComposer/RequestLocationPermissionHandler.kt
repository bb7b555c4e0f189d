/*
 * Runs the fragment's onFindNearbyLocationsClicked only when permission is granted; a denial is
 * ignored.
 */
package com.dorralia.raftr.raftComposer

class RequestLocationPermissionHandler(private val fragment: RaftComposerFragment) : (Boolean) -> Unit {
	override fun invoke(permissionGranted: Boolean) {
		if (permissionGranted) {
			fragment.onFindNearbyLocationsClicked()
		}
	}
}
