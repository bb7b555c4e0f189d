/*
 * When the Boolean permission result is true, calls onSelectPollPhoto on the held activity; false
 * does nothing.
 */
package com.dorralia.raftr.main.ui

internal class GalleryPermissionResultAction(
    private val activity : MainActivity
) : (Boolean) -> Unit {

    override fun invoke(isGranted: Boolean) {
        if (isGranted) {
            activity.onSelectPollPhoto()
        }
    }
}
