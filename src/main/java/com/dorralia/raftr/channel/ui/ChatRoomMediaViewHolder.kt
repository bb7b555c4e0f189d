/*
 * Binds one grid cell to either an image item or a video item from the adapter's untyped list,
 * loading the preview and routing taps to the matching callback. Video cells also show a play
 * icon.
 */
package com.dorralia.raftr.channel.ui

import android.content.Context
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.VideoResponse
import com.dorralia.raftr.databinding.ItemChatroomMediaBinding
import com.dorralia.raftr.utils.loadUsingSharp

class ChatRoomMediaViewHolder(
	private val callbackImageClick: (ImageResponse) -> Unit,
	private val callbackVideoClick: (VideoResponse) -> Unit,
	private val binding: ItemChatroomMediaBinding
) : ChatRoomMediaAdapter.BaseViewHolder<Any>(binding.root) {

	private val context = binding.root.context

	init {
		// Clips the cell's content to its outline, so the thumbnail follows the shape of the root
		// view's background.
		binding.root.clipToOutline = true
	}

	/**
	 * An item that is neither type leaves the cell's previous preview, icon and click listener
	 * unchanged.
	 */
	override fun bind(item: Any) {
		if (item is ImageResponse) {
			binding.playIcon.visibility = View.GONE
			item.url.loadUsingSharp(
				binding.thumbnailPreview, R.dimen.sharp_square_profile_size, context
			)
			binding.root.setOnClickListener { callbackImageClick.invoke(item) }
		} else if (item is VideoResponse) {
			binding.playIcon.visibility = View.VISIBLE
			if (item.thumbnail?.url.isNullOrEmpty().not()) {
				item.thumbnail!!.url.loadUsingSharp(
					binding.thumbnailPreview,
					R.dimen.sharp_square_profile_size,
					context
				)
			} else {
				// Clears the preview so a recycled cell does not keep showing the previous item's
				// picture.
				binding.thumbnailPreview.setImageDrawable(null)
			}
			binding.root.setOnClickListener { callbackVideoClick.invoke(item) }

		}
	}
}
