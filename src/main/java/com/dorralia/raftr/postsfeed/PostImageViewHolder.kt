package com.dorralia.raftr.postsfeed

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.PostImageItemBinding

/** An image post in a feed; the adapter binds it through [binding]. */
class PostImageViewHolder(val binding: PostImageItemBinding) : RecyclerView.ViewHolder(binding.root)
