/*
 * Calls openGalleryForPhoto on the fragment when the permission result is true; false does
 * nothing.
 */
package com.dorralia.raftr.fragments

internal class PhotoPermissionCallback(private val fragment: RaftPostsFragment) : (Boolean) -> Unit{

    override fun invoke(canTakePhoto: Boolean) {
        if (canTakePhoto) {
            fragment.openGalleryForPhoto()
        }
    }
}
