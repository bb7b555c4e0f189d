/*
 * Row for a locally stored attachment. bind loads a thumbnail from the URI's path and connects
 * remove and edit taps to the adapter's callbacks, both of which receive the whole URI.
 */
package com.dorralia.raftr.commentsList.ui.widget

import android.net.Uri
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.databinding.ItemCommentMediaBinding
import com.dorralia.raftr.utils.loadUsingSharp

class AddCommentWidgetFileViewHolder(
    val parent: ViewGroup,
    val callbackRemoveMedia: (Uri) -> Unit,
    val callbackEditMedia: (Uri) -> Unit,
    val binding: ItemCommentMediaBinding
) :
    AddCommentWidgetAdapter.BaseViewHolder<Uri>(binding.root) {

    override fun bind(item: Uri) {
        // A URI without a path binds nothing.
        item.path?.let {
            loadUsingSharp(
                it,
                binding.mediaThumbnail,
                R.dimen.sharp_feed_raft_image,
                parent.context
            )
            // The URI is passed unchanged, so the adapter removes it by equality.
            binding.removeMediaButton.setOnClickListener {
                callbackRemoveMedia(item)
            }
            binding.mediaThumbnail.setOnClickListener {
                callbackEditMedia(item)
            }
        }
    }

}
