/*
 * A grid cell that shows a stock photo and reports taps with the whole photo resource.
 */
package com.dorralia.raftr.pexels

import com.bumptech.glide.Glide
import com.dorralia.raftr.databinding.ItemPexelsBinding
import com.dorralia.raftr.repository.pexels.PhotoResource

/** A stock photo thumbnail; a tap picks the photo. */
class PexelsViewHolder(
    private val callbackImageClick: (PhotoResource) -> Unit,
    private val binding: ItemPexelsBinding
) : PexelsAdapter.BaseViewHolder<PhotoResource>(binding.root) {
    override fun bind(item: PhotoResource) {
        // The medium size is preferred for the cell, with original as the fallback. The size used
        // when a photo is picked is chosen by the sheet.
        Glide.with(binding.image).load(item.src["medium"] ?: item.src["original"]).centerCrop().into(binding.image)
        binding.image.setOnClickListener { callbackImageClick(item) }
    }
}
