/*
 * Opens the composer's camera only when the permission is granted; a denial does nothing.
 */
package com.dorralia.raftr.composer

class CameraPermissionResultCallback(private val composer: ComposerActivity) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            composer.openCamera()
        }
    }
}
