package com.dorralia.raftr.postsfeed

import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.databinding.PostPollItemBinding

/** A poll post in a feed; the adapter binds it through [binding]. */
class PostPollViewHolder(val binding: PostPollItemBinding) : RecyclerView.ViewHolder(binding.root)
