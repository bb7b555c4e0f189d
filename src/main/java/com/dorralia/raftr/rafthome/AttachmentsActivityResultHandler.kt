/*
 * On an OK picker result, collects the returned URIs and launches PostComposerActivity as a new
 * attachments post in the RAFT context; other results do nothing.
 */
package com.dorralia.raftr.rafthome

import android.content.Intent
import android.net.Uri
import com.dorralia.raftr.composer.PostComposerActivity
import java.io.Serializable

internal class AttachmentsActivityResultHandler(val fragment: RaftHomeFragment) :
    Function2<Boolean, Intent?, Unit> {
    override fun invoke(isOk: Boolean, data: Intent?) {
        if (isOk) {
            val images = mutableListOf<Uri?>()

            // With null data the composer still opens, with an empty list.
            if (data != null) {
                // Several picks arrive as ClipData; a single pick arrives only as the data URI,
                // which is added even when null.
                if (data.clipData != null) {
                    data.clipData?.let { clipData ->
                        (0 until clipData.itemCount).forEach { index ->
                            images.add(clipData.getItemAt(index).uri)
                        }
                    }
                } else {
                    images.add(data.data)
                }
            }
            
            val intent = Intent(fragment.requireContext(), PostComposerActivity::class.java)
            intent.putExtra("new_post_type", "new_attachments_post")
            intent.putExtra("attachments", images as Serializable)
            intent.putExtra("create_context", "RAFT")
            fragment.requireContext().startActivity(intent)
        }
    }
}
