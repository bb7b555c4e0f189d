package com.dorralia.raftr.postsfeed

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.PostItemBinding

/** A text post in a feed; the adapter binds it through [binding]. */
class PostViewHolder(val binding: PostItemBinding) : RecyclerView.ViewHolder(binding.root)
