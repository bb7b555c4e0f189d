/*
 * Opens the attachments picker only when the permission was granted; a denial does nothing.
 */
package com.dorralia.raftr.rafthome

internal class RequestGalleryForAttachmentsPermissionHandler(val fragment: RaftHomeFragment) :
    Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
        if (granted) {
            fragment.openForAttachments()
        }
    }
}
