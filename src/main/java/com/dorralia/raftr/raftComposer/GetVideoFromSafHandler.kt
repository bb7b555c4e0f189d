/*
 * Forwards a video URI chosen through the storage access framework to the fragment's preview.
 */
package com.dorralia.raftr.raftComposer

import android.net.Uri

class GetVideoFromSafHandler(private val fragment: RaftComposerFragment) : (Uri) -> Unit {
	override fun invoke(videoUri: Uri) {
		fragment.updateImagePreview(videoUri)
	}
}
