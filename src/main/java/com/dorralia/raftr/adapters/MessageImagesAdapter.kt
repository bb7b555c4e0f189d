/*
 * Shows a message's pictures as tiles, or a fixed number of empty tiles when built from a count.
 * The private constructor holds both forms: with a list, its size is the tile count; with a null
 * list, placeholderCount is.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.databinding.ItemChatroomMediaBinding
import com.dorralia.raftr.events.OnImageClicked
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * The pictures of a chat message. Built with a count only, it shows that many empty tiles for
 * media still being sent. A tap opens the pictures full screen, except inside a quote.
 */
class MessageImagesAdapter private constructor(
    private val context: Context,
    private val images: List<ImageResponse>?,
    private val placeholderCount: Int,
    private val isQuote: Boolean,
) : RecyclerView.Adapter<MessageImagesAdapter.ImageViewHolder>() {

    constructor(context: Context, images: List<ImageResponse>, isQuote: Boolean = false) :
        this(context, images, 0, isQuote)

    constructor(context: Context, placeholderCount: Int) : this(context, null, placeholderCount, false)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ImageViewHolder(ItemChatroomMediaBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // The play icon is hidden on every bind, as every tile here is a still picture.
        holder.binding.playIcon.visibility = View.GONE
        // Without a list, every tile gets a null image, so a null URL goes to the loader.
        val image = images?.get(position)
        loadUsingSharp(image?.url, holder.binding.thumbnailPreview, R.dimen.sharp_square_thumbnail_size, context)
        // Passing null on placeholder and quote tiles also removes a listener left by an earlier
        // bind of a recycled tile.
        holder.binding.root.setOnClickListener(
            if (image == null || isQuote) null
            else View.OnClickListener { BusProvider.getInstance().post(OnImageClicked(images, position, "image/png")) }
        )
    }

    /**
     * A list of 3 gives 3 tiles whatever placeholderCount is; the list constructor sets it to 0
     * anyway.
     */
    override fun getItemCount() = images?.size ?: placeholderCount

    class ImageViewHolder(val binding: ItemChatroomMediaBinding) : RecyclerView.ViewHolder(binding.root)
}
