/*
 * Lists a post's attachments as rows, each with an icon chosen from the file extension and the
 * file name; a tap goes through onAttachmentClicked. That method always records an analytics event
 * first. It then posts NotRaftMemberEvent when there is no profile or the profile's rafts do not
 * include the post's raft. It stops unless the context is a BaseActivity reporting write-storage
 * permission, and only then shows a confirm dialog whose positive button starts the download.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseActivity
import com.dorralia.raftr.databinding.ItemTextRowBinding
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.PathUtil
import com.dorralia.raftr.utils.ViewUtils

/**
 * A post's files. A tap is tracked; members of the post's raft are then offered the download,
 * and others are told they must join the raft first.
 */
class PostAttachmentsAdapter(
    private val context: Context,
    private val profile: Profile?,
    private val post: Post,
) : RecyclerView.Adapter<PostAttachmentsAdapter.AttachmentViewHolder>() {
    /**
     * Read once at construction; a null list gives no rows, and reassigning post.attachments later
     * does not change them.
     */
    private val attachments: List<Attachment> = post.attachments.orEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AttachmentViewHolder(ItemTextRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        val attachment = attachments[position]
        with(holder.binding) {
            // The extension is taken from the attachment's name, not its URL, and mapped to an
            // icon by AttachmentsAdapter.
            icon.setImageResource(AttachmentsAdapter.getIconForExtension(PathUtil.getFileExtension(attachment.name)))
            title.text = attachment.name
            subtitle.visibility = View.GONE
            actionIcon.visibility = View.GONE
            checkbox.visibility = View.GONE
            root.setOnClickListener { onAttachmentClicked(attachment) }
        }
    }

    override fun getItemCount() = attachments.size

    private fun onAttachmentClicked(attachment: Attachment) {
        val raft = post.raft
        val track = Track.postFileAction(profile, post, raft, attachment.pk, attachment.name)
        TrackRaft.addRaftInfo(track, raft)
        Analytics.with(context).track(track)
        // Tracking has already happened above, so taps by non-members are counted too; a null
        // profile counts as not a member.
        if (profile == null || !EntityUtils.containsRaft(profile.myRafts, raft)) {
            BusProvider.getInstance().post(NotRaftMemberEvent(raft))
            return
        }
        // Permission not granted, or a context that is not a BaseActivity, ends the tap silently
        // with no dialog.
        if ((context as? BaseActivity)?.isWriteStoragePermissionGranted != true) return
        // A new dialog is built and shown on each tap; confirming downloads by the attachment's
        // name and URL, while cancelling only dismisses.
        ViewUtils.makeAlertDialog(
            context,
            context.getString(R.string.download_file),
            context.getString(R.string.like_download_this_file),
            R.string.download,
            DialogInterface.OnClickListener { dialog, _ ->
                FileUtils.downloadFile(context, attachment.name, attachment.url)
                dialog.dismiss()
            },
            R.string.cancel,
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
            true,
        ).show()
    }

    class AttachmentViewHolder(val binding: ItemTextRowBinding) : RecyclerView.ViewHolder(binding.root)
}
