/*
 * Binds a pager page by loading the given string through Glide, forced to decode as an animated
 * GIF.
 */
package com.dorralia.raftr.fullscreenmedia

import com.bumptech.glide.Glide
import com.dorralia.raftr.databinding.ItemGifViewPagerBinding

/** One animated GIF page. */
class GifViewPagerViewHolder(private val binding: ItemGifViewPagerBinding) :
    ImagesViewPagerAdapter.BaseViewHolder<String>(binding.root) {
    override fun bind(item: String) {
        Glide.with(binding.image).asGif().load(item).into(binding.image)
    }
}
