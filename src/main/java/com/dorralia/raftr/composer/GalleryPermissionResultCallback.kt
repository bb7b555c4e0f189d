/*
 * Opens the composer's gallery only when the permission is granted; a denial does nothing.
 */
package com.dorralia.raftr.composer

class GalleryPermissionResultCallback(private val composer: ComposerActivity) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            composer.openGallery()
        }
    }
}
