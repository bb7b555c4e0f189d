/*
 * Binds one still image page of the composer's media pager, loading the Uri into its image view
 * with Glide.
 */
package com.dorralia.raftr.composer.media

import android.net.Uri
import com.bumptech.glide.Glide
import com.dorralia.raftr.databinding.ItemImageViewPagerBinding

/** One still image page. */
class ImageViewPagerViewHolder(private val binding: ItemImageViewPagerBinding) :
    PostAddedImagesViewPagerAdapter.BaseViewHolder<Uri>(binding.root) {
    override fun bind(item: Uri) {
        Glide.with(binding.image).load(item).into(binding.image)
    }
}
