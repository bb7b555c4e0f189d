package com.dorralia.raftr.adapters.viewholders

import com.dorralia.raftr.databinding.ItemExpandedListBinding
import com.dorralia.raftr.widgets.ViewHolderExtension

/** A list post in a feed; a list with a video plays it, muted, as its cover. */
class ExpandedListViewHolder(val binding: ItemExpandedListBinding) :
    ViewHolderExtension(binding.root, binding.root.context, binding.listVideoCover)
