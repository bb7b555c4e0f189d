/*
 * Shows pages of images loaded with Glide and center-cropped. A tap on any page posts
 * OnImageClicked on the bus with the whole image list and the tapped position.
 */
package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.databinding.ItemImageViewPagerBinding
import com.dorralia.raftr.events.OnImageClicked
import com.dorralia.raftr.utils.BusProvider

/** The pages of a post's image gallery; a tap opens the gallery full screen at that image. */
class PostImagesAdapter(images: List<ImageResponse>?) : RecyclerView.Adapter<PostImagesAdapter.ImageViewHolder>() {
    /**
     * Null gives an empty gallery.
     */
    private val images = images.orEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ImageViewHolder(ItemImageViewPagerBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val image = holder.binding.image
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        // Each bind starts a new Glide load into the same ImageView, which replaces any load still
        // pending on a recycled view.
        Glide.with(image.context).load(images[position].url).into(image)
        // The mime type passed is the fixed string "image/png" for every image, whatever its URL.
        image.setOnClickListener { BusProvider.getInstance().post(OnImageClicked(images, position, "image/png")) }
    }

    override fun getItemCount() = images.size

    class ImageViewHolder(val binding: ItemImageViewPagerBinding) : RecyclerView.ViewHolder(binding.root)
}
