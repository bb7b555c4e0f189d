/*
 * Opens the video gallery only when the permission was granted; a denial does nothing.
 */
package com.dorralia.raftr.rafthome

internal class RequestGalleryForVideoPermissionHandler(val fragment: RaftHomeFragment) :
    Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
        if (granted) {
            fragment.openGalleryForVideo()
        }
    }
}
