/*
 * Opens the fragment's camera only if the permission was granted; a denial does nothing.
 */
package com.dorralia.raftr.commentsList.ui

internal class RequestCameraPermissionCallback(
    private val commentsListFragment: CommentsListFragment
) : (Boolean) -> Unit {
    override fun invoke(permissionGranted: Boolean) {
        if (permissionGranted) {
            commentsListFragment.openCamera()
        }
    }
}
