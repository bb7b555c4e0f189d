/*
 * Boolean callback that opens Pexels from the group chat fragment on true only.
 */
package com.dorralia.raftr.fragments

internal class GroupChatPexelsPermissionHandler(
    private val fragment: GroupChatFragment
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (it) {
            fragment.openPexels()
        }
    }
}
