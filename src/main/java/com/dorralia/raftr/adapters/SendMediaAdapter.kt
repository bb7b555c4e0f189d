/*
 * Keeps the attachments of an outgoing message in one list of mixed items: local Uri values,
 * ImageResponse images and VideoResponse videos, each drawn as a thumbnail with a remove button.
 * Uris are added one at a time with addMedia. A Uri can later be swapped in place for an
 * ImageResponse by updateAttachedMedia, and any item can be replaced by a cropped Uri through
 * updateCroppedImage. Removal and crop requests are posted on the bus with the item, and crop
 * requests also carry its position. getUploadedImages and getUploadedVideo read the ImageResponse
 * and VideoResponse items back out.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.databinding.ItemMessageMediaBinding
import com.dorralia.raftr.events.chat.AttachedMediaImageCropEvent
import com.dorralia.raftr.events.chat.AttachedMediaRemovedEvent
import com.dorralia.raftr.events.chat.AttachedMediaUriCropEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.loadUsingSharp

class SendMediaAdapter(private val context: Context) : RecyclerView.Adapter<SendMediaAdapter.SendMediaViewHolder>() {

    /**
     * Holds Uri, ImageResponse or VideoResponse items; onBindViewHolder binds nothing for any
     * other type.
     */
    private val media: ArrayList<Any> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SendMediaViewHolder {
        val binding = ItemMessageMediaBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SendMediaViewHolder(binding)
    }

    override fun onBindViewHolder(holder: SendMediaViewHolder, position: Int) {
        val item = media[position]
        val options =
            RequestOptions()
                .placeholder(R.drawable.message_image_placeholder)

        if (item is Uri) {
            // GIF Uris load through asGif so the thumbnail animates; a Uri without a scheme is
            // handed to Glide as its path string instead of as the Uri.
            if (getMediaType(context, item) == "image/gif") {
                Glide.with(context).asGif()
                    .load(if (item.scheme == null) item.path else item)
                    .apply(options)
                    .into(holder.binding.mediaThumbnail)
            } else {
                Glide.with(context)
                    .load(if (item.scheme == null) item.path else item)
                    .apply(options)
                    .into(holder.binding.mediaThumbnail)
            }

            // The position is read at click time rather than captured at bind, because earlier
            // removals shift later items; the removed item is posted so listeners know which
            // attachment went away.
            holder.binding.removeMediaButton.setOnClickListener {
                val itemToRemove = media[holder.bindingAdapterPosition] as Uri
                media.removeAt(holder.bindingAdapterPosition)
                notifyItemRemoved(holder.bindingAdapterPosition)
                BusProvider.getInstance().post(AttachedMediaRemovedEvent(itemToRemove))
            }

            holder.binding.root.setOnClickListener {
                val pos = holder.bindingAdapterPosition
                val itemToCrop = media[pos] as Uri
                // Only Uris that FileUtils.isImage accepts post a crop request; a tap on any other
                // Uri does nothing.
                if (FileUtils.isImage(holder.binding.root.context, itemToCrop))
                    BusProvider.getInstance().post(AttachedMediaUriCropEvent(pos, itemToCrop))
            }
        } else if (item is ImageResponse) {
            val imageUrl = item.url
            loadUsingSharp(imageUrl, holder.binding.mediaThumbnail, R.dimen.sharp_feed_raft_image, context)

            holder.binding.removeMediaButton.setOnClickListener {
                val itemToRemove = media[holder.bindingAdapterPosition] as ImageResponse
                media.removeAt(holder.bindingAdapterPosition)
                notifyItemRemoved(holder.bindingAdapterPosition)
                BusProvider.getInstance().post(AttachedMediaRemovedEvent(itemToRemove))
            }

            holder.binding.root.setOnClickListener {
                val pos = holder.bindingAdapterPosition
                val itemToCrop = media[pos] as ImageResponse
                BusProvider.getInstance().post(AttachedMediaImageCropEvent(pos, itemToCrop))
            }
        } else if (item is VideoResponse) {
            // All items share one view type, so a holder last bound to an image can be reused
            // here; clearing the click listener stops a video tile from posting a crop request.
            holder.binding.root.setOnClickListener(null)
            // A video without a thumbnail issues no image load.
            item.thumbnail?.let {
                loadUsingSharp(it.url, holder.binding.mediaThumbnail, R.dimen.sharp_feed_raft_image, context)
            }

            holder.binding.removeMediaButton.setOnClickListener {
                val itemToRemove = media[holder.bindingAdapterPosition] as VideoResponse
                media.removeAt(holder.bindingAdapterPosition)
                notifyItemRemoved(holder.bindingAdapterPosition)
                BusProvider.getInstance().post(AttachedMediaRemovedEvent(itemToRemove))
            }
        }
    }

    fun addMedia(uri: Uri) {
        this.media.add(uri)
        // The new item is last, so its position is size - 1.
        notifyItemInserted(this.media.size - 1)
    }

    override fun getItemCount(): Int {
        return media.size
    }

    fun updateAttachedMedia(uri: Uri, image: ImageResponse) {
        // Replaces only the first Uri equal to the given one and keeps its position, e.g. the Uri
        // at index 2 becomes the ImageResponse at index 2; if none matches, nothing changes.
        var pos = 0
        for (item in media) {
            if (item is Uri && item == uri) {
                media[pos] = image
                notifyItemChanged(pos)
                break
            }
            pos++
        }
    }

    /**
     * Appends the images after any current items; neither this overload nor the video one calls a
     * notify method.
     */
    fun setMedia(media: List<ImageResponse>) {
        this.media.addAll(media)
    }

    fun setMedia(media: VideoResponse) {
        this.media.add(media)
    }

    /**
     * Collects ImageResponse items in list order, skipping Uris and videos.
     */
    fun getUploadedImages(): List<ImageResponse> {
        val images: ArrayList<ImageResponse> = arrayListOf()
        for (item in media) {
            if (item is ImageResponse)
                images.add(item)
        }
        return images
    }

    /**
     * Returns the first VideoResponse in the list, or null if there is none.
     */
    fun getUploadedVideo(): VideoResponse? {
        for (item in media)
            if (item is VideoResponse)
                return item
        return null
    }

    /**
     * Swaps the item at position for the cropped Uri; a position at or beyond the list size
     * matches nothing, and the break right after the change stops the for-each iterator before it
     * would step over the modified list.
     */
    fun updateCroppedImage(position: Int, uri: Uri) {
        var pos = 0
        for (item in media) {
            if (pos == position) {
                media.removeAt(pos)
                media.add(pos, uri)
                notifyItemChanged(pos)
                break
            }
            pos++
        }
    }

    class SendMediaViewHolder(val binding: ItemMessageMediaBinding) : RecyclerView.ViewHolder(binding.root)
}
