/*
 * When the Boolean permission result is true, calls onTakePollPhoto on the held activity; false
 * does nothing.
 */
package com.dorralia.raftr.main.ui

internal class CameraPermissionResultAction(
    private val activity : MainActivity
) : (Boolean) -> Unit {

    override fun invoke(isGranted: Boolean) {
        if (isGranted) {
            activity.onTakePollPhoto()
        }
    }

}
