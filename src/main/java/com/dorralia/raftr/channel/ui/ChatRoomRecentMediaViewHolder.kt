/*
 * Binds one thumbnail of the recent media row, picking the image by the item's runtime type, since
 * the adapter passes items as Any. An ImageResponse loads its own url with the play icon hidden. A
 * VideoResponse loads its thumbnail's url with the icon shown. Any other type leaves the views as
 * they were.
 */
package com.dorralia.raftr.channel.ui

import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.databinding.ItemRecentMediaBinding
import com.dorralia.raftr.utils.loadUsingSharp

/** One thumbnail of the channel info's recent media row; videos show a play icon. */
class ChatRoomRecentMediaViewHolder(private val binding: ItemRecentMediaBinding) :
    ChatRoomRecentMediaAdapter.BaseViewHolder<Any>(binding.root) {

    override fun bind(item: Any) {
        val context = binding.root.context
        when (item) {
            is ImageResponse -> {
                // Set explicitly in both branches because holders are recycled and may still show
                // a video's icon.
                binding.playIcon.visibility = View.GONE
                loadUsingSharp(item.url, binding.thumbnailPreview, R.dimen.sharp_square_profile_size, context)
            }
            is VideoResponse -> {
                binding.playIcon.visibility = View.VISIBLE
                loadUsingSharp(item.thumbnail.url, binding.thumbnailPreview, R.dimen.sharp_square_profile_size, context)
            }
        }
    }
}
