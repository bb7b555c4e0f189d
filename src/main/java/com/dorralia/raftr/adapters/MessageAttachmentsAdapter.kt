/*
 * Lists a chat message's attachments by name and, on a tap, hands the attachment's URL to whatever
 * app can view it.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.databinding.ItemTextRowBinding

/** The files attached to a chat message; a tap opens the file. */
class MessageAttachmentsAdapter(
    private val context: Context,
    private val attachments: List<Attachment>,
) : RecyclerView.Adapter<MessageAttachmentsAdapter.AttachmentViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AttachmentViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        val attachment = attachments[position]
        with(holder.binding) {
            icon.visibility = View.GONE
            actionIcon.visibility = View.GONE
            checkbox.visibility = View.GONE
            subtitle.visibility = View.GONE
            // An empty name falls back to the last segment of the URL's path; a URL ending in
            // /files/report.pdf shows report.pdf.
            title.text = attachment.name.ifEmpty { Uri.parse(attachment.url).lastPathSegment }
            root.setOnClickListener { openAttachment(attachment) }
        }
    }

    override fun getItemCount() = attachments.size

    private fun openAttachment(attachment: Attachment) {
        // An empty URL gives nothing to open, so the tap is ignored.
        if (attachment.url.isEmpty()) return
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(attachment.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When no installed app handles the URL, resolveActivity returns null and the tap does
        // nothing instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.packageManager) != null) context.startActivity(intent)
    }

    class AttachmentViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
