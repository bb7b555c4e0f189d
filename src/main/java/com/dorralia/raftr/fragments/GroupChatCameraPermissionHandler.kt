/*
 * Boolean callback that opens the group chat camera when it receives true and does nothing on
 * false.
 */
package com.dorralia.raftr.fragments

internal class GroupChatCameraPermissionHandler(
    private val fragment: GroupChatFragment
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (it) {
            fragment.openCamera()
        }
    }
}
