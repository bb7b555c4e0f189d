/*
 * Boolean callback that opens the group chat gallery on true and ignores false.
 */
package com.dorralia.raftr.fragments

internal class GroupChatGalleryPermissionHandler(
    private val fragment: GroupChatFragment
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (it) {
            fragment.openGallery()
        }
    }
}
