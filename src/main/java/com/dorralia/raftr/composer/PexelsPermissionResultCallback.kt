/*
 * Opens the composer's Pexels screen only when the permission is granted; a denial does nothing.
 */
package com.dorralia.raftr.composer

class PexelsPermissionResultCallback(private val composer: ComposerActivity) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            composer.openPexels()
        }
    }
}
