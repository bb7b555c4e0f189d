/*
 * A callback for a gallery options dialog that does nothing when invoked.
 */
package com.dorralia.raftr.raftComposer

object GalleryOptionsDialogAction : () -> Unit {
	override fun invoke() {
		// NOOP
	}
}
