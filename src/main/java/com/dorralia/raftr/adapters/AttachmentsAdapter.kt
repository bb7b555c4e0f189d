/*
 * Keeps one row per distinct local file path and moves it through states as the caller reports
 * upload progress. addPath creates the row, setUploadingPath and setErrorForPath change its flags,
 * and addAttachment records the finished upload. Every change goes through update, which finds the
 * row by path and refreshes only that position. Removing a row reports the uploaded attachment if
 * one is recorded, otherwise the bare path. If the matching callback was never set, the row is
 * still removed and nothing is reported.
 */
package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.utils.PathUtil
import java.io.File

/**
 * The files attached in a composer, keyed by their local path: each is shown uploading, failed
 * (with the reason) or uploaded. Removing a row hands its path, or its uploaded attachment, back.
 */
class AttachmentsAdapter : RecyclerView.Adapter<AttachmentsAdapter.AttachmentViewHolder>() {

    /**
     * Row state: a row with no attachment, not uploading and no error is waiting; the attachment's
     * arrival clears both uploading and error.
     */
    private class Item(val path: String, var attachment: Attachment? = null, var uploading: Boolean = false, var error: String? = null)

    private val items = mutableListOf<Item>()
    private var callbackRemoveAttachment: ((Attachment) -> Unit)? = null
    private var callbackRemovePath: ((String) -> Unit)? = null

    fun setCallbackRemoveAttachment(callback: (Attachment) -> Unit) {
        callbackRemoveAttachment = callback
    }

    fun setCallbackRemovePath(callback: (String) -> Unit) {
        callbackRemovePath = callback
    }

    /** A file chosen and waiting for its upload. */
    fun addPath(path: String) {
        // Paths are unique keys; adding the same path twice is ignored, so update and remove
        // always find a single row for it.
        if (items.any { it.path == path }) return
        items.add(Item(path))
        notifyItemInserted(items.size - 1)
    }

    /**
     * Starting an upload clears any earlier error, so a retried file shows the uploading text
     * again.
     */
    fun setUploadingPath(path: String) = update(path) { it.uploading = true; it.error = null }

    fun setErrorForPath(path: String, error: String) = update(path) { it.uploading = false; it.error = error }

    /** The upload of [path] finished as [attachment]. */
    fun addAttachment(attachment: Attachment, path: String) {
        // An upload finishing for a path that was never added still gets a row, created first and
        // then filled in.
        if (items.none { it.path == path }) addPath(path)
        update(path) { it.attachment = attachment; it.uploading = false; it.error = null }
    }

    private fun update(path: String, change: (Item) -> Unit) {
        val index = items.indexOfFirst { it.path == path }
        // Unknown paths are ignored, so progress arriving for a file already removed changes
        // nothing.
        if (index < 0) return
        change(items[index])
        notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AttachmentViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        val item = items[position]
        // Prefers the uploaded name; a missing or empty one falls back to the last part of the
        // path, e.g. /a/b/photo.png gives photo.png.
        val name = item.attachment?.name?.takeIf { it.isNotEmpty() } ?: File(item.path).name
        with(holder.binding) {
            icon.setImageResource(getIconForExtension(PathUtil.getFileExtension(name)))
            title.text = name
            // The subtitle shows only while uploading or failed; when an error is set, its text
            // replaces the uploading label.
            subtitle.visibility = if (item.uploading || item.error != null) View.VISIBLE else View.GONE
            subtitle.text = item.error ?: root.context.getString(R.string.uploading)
            checkbox.visibility = View.GONE
            actionIcon.setImageResource(R.drawable.ic_close)
            // The lambda captures the Item, not the position, so remove looks it up afresh and
            // still finds it after rows above were removed.
            actionIcon.setOnClickListener { remove(item) }
        }
    }

    override fun getItemCount() = items.size

    private fun remove(item: Item) {
        val index = items.indexOf(item)
        if (index < 0) return
        items.removeAt(index)
        notifyItemRemoved(index)
        val attachment = item.attachment
        if (attachment != null) callbackRemoveAttachment?.invoke(attachment) else callbackRemovePath?.invoke(item.path)
    }

    class AttachmentViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Extensions are lower-cased before matching, so PNG and png both get the image icon; a null
     * or unknown extension gets the generic attachment icon.
     */
    companion object {
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "heic")
        private val VIDEO_EXTENSIONS = setOf("mp4", "mov", "m4v", "webm", "3gp")

        /** The icon shown for a file with this extension. */
        fun getIconForExtension(extension: String?): Int = when (extension?.lowercase()) {
            in IMAGE_EXTENSIONS -> R.drawable.ic_image_solid
            in VIDEO_EXTENSIONS -> R.drawable.ic_video_outline
            else -> R.drawable.ic_attach_solid
        }
    }
}
