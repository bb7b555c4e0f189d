/*
 * Binds a pager page by loading the given string through Glide as a plain image, without forcing
 * GIF decoding.
 */
package com.dorralia.raftr.fullscreenmedia

import com.bumptech.glide.Glide
import com.dorralia.raftr.databinding.ItemImageViewPagerBinding

/** One still image page. */
class ImageViewPagerViewHolder(private val binding: ItemImageViewPagerBinding) :
    ImagesViewPagerAdapter.BaseViewHolder<String>(binding.root) {
    override fun bind(item: String) {
        Glide.with(binding.image).load(item).into(binding.image)
    }
}
