/*
 * Binds one animated GIF page of the composer's media pager, loading the Uri with Glide as a GIF
 * so it plays.
 */
package com.dorralia.raftr.composer.media

import android.net.Uri
import com.bumptech.glide.Glide
import com.dorralia.raftr.databinding.ItemGifViewPagerBinding

/** One animated GIF page. */
class GifViewPagerViewHolder(private val binding: ItemGifViewPagerBinding) :
    PostAddedImagesViewPagerAdapter.BaseViewHolder<Uri>(binding.root) {
    override fun bind(item: Uri) {
        Glide.with(binding.image).asGif().load(item).into(binding.image)
    }
}
