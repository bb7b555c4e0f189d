/*
 * Shows one attached media Uri in the add-comment list as a thumbnail row. Glide loads it
 * center-cropped with rounded corners, and taps on the remove button or the thumbnail pass that
 * same Uri back through the two constructor callbacks.
 */
package com.dorralia.raftr.commentsList.ui.widget

import android.net.Uri
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.dorralia.raftr.databinding.ItemCommentMediaBinding

class AddCommentWidgetUrlViewHolder(
        val parent: ViewGroup,
        val callbackRemoveMedia: (Uri) -> Unit,
        val callbackEditMedia: (Uri) -> Unit,
        val binding: ItemCommentMediaBinding,
) : AddCommentWidgetAdapter.BaseViewHolder<Uri>(binding.root) {
    override fun bind(item: Uri) {
        // Uris without a scheme are loaded by their plain file path
        Glide
                .with(parent.context)
                .load(if (item.scheme != null) item else item.path)
                .transform(CenterCrop(), RoundedCorners(10))
                .into(binding.mediaThumbnail)
        // Both listeners are set again on each bind, so a reused holder reports the Uri it now
        // shows, not an earlier one.
        binding.removeMediaButton.setOnClickListener { callbackRemoveMedia(item) }
        binding.mediaThumbnail.setOnClickListener { callbackEditMedia(item) }
    }
}
