/*
 * Calls openForAttachments on the fragment when the permission result is true; false does nothing.
 */
package com.dorralia.raftr.fragments

internal class AttachmentsPermissionCallback(private val fragment: RaftPostsFragment) : (Boolean) -> Unit {

    override fun invoke(canAttach: Boolean) {
        if (canAttach) {
            fragment.openForAttachments()
        }
    }
}
