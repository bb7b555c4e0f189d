/*
 * Turns a picker result into an attachments post: it gathers the returned content URIs, then
 * starts PostComposerActivity with them and a RAFT create context. With a null intent the composer
 * still opens, with an empty list; a false result opens nothing.
 */
package com.dorralia.raftr.fragments

import android.content.Intent
import android.net.Uri
import com.dorralia.raftr.composer.PostComposerActivity
import java.io.Serializable

internal class AttachmentsResultListener(private val fragment: RaftPostsFragment) : (Boolean, Intent?) -> Unit {

    override fun invoke(canTakePhoto: Boolean, intent: Intent?) {
        if (canTakePhoto) {
            val attachments: ArrayList<Uri?> = ArrayList()

            intent?.let {
                // Multi-select results carry clip data; otherwise the single data URI is added
                // even when it is null, so the list may hold a null entry.
                if (it.clipData != null) {
                    it.clipData?.let { clipData ->
                        for (i in 0 until clipData.itemCount) {
                            val item = clipData.getItemAt(i)
                            val uri = item.uri
                            attachments.add(uri)
                        }
                    }
                } else {
                    attachments.add(it.data)
                }
            }

            val newPostIntent = Intent(fragment.requireContext(),
                                       PostComposerActivity::class.java)
            newPostIntent.putExtra("new_post_type", "new_attachments_post")
            newPostIntent.putExtra("attachments", attachments as Serializable)
            newPostIntent.putExtra("create_context", "RAFT")
            fragment.requireContext().startActivity(newPostIntent)
        }
    }
}
