/*
 * A singleton no-argument callback that does nothing when invoked.
 */
package com.dorralia.raftr.composer

object GalleryOptionsNoOp4 : () -> Unit {
    override fun invoke() { }
}
