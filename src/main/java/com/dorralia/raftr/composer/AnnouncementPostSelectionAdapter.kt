/*
 * Lists posts as preview cards and tracks at most one selected position. updateList either
 * replaces the list or appends to it. A tap records the holder's current position, rebinds every
 * row so the chosen card stays at full strength while the others fade to half, and then passes the
 * post to the callback.
 */
package com.dorralia.raftr.composer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ViewPreviewPostBinding

/** The raft's posts; a tap selects one (highlighted) and reports it. */
class AnnouncementPostSelectionAdapter(
    private val profile: Profile?,
    private val onPostSelected: (Post) -> Unit
) : RecyclerView.Adapter<AnnouncementPostSelectionAdapter.PostViewHolder>() {

    /**
     * The adapter's own list; updateList copies items in, so the caller's list is not kept.
     */
    private val posts = ArrayList<Post>()
    private var selectedPosition = RecyclerView.NO_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PostViewHolder(ViewPreviewPostBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) = holder.bind(posts[position], position == selectedPosition)

    override fun getItemCount() = posts.size

    fun updateList(items: List<Post>, clearList: Boolean = false) {
        if (clearList) {
            posts.clear()
            // The selection is cleared along with the list, because the old position would point
            // at a different post.
            selectedPosition = RecyclerView.NO_POSITION
            posts.addAll(items)
            notifyDataSetChanged()
        } else {
            val oldSize = posts.size
            posts.addAll(items)
            // Only the new range is announced, so existing rows and the selection stay untouched;
            // e.g. 20 old posts plus 20 new ones notify positions 20 to 39.
            notifyItemRangeInserted(oldSize, items.size)
        }
    }

    inner class PostViewHolder(private val binding: ViewPreviewPostBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(post: Post, selected: Boolean) {
            binding.postTitle.text = post.title ?: post.author?.name ?: profile?.name
            binding.postText.text = post.text
            val image = post.images?.firstOrNull()?.url
            binding.postImage.visibility = if (image.isNullOrEmpty()) View.GONE else View.VISIBLE
            if (!image.isNullOrEmpty()) Glide.with(binding.postImage).load(image).into(binding.postImage)
            binding.root.isSelected = selected
            binding.root.alpha = if (selectedPosition == RecyclerView.NO_POSITION || selected) 1f else 0.5f
            binding.root.setOnClickListener {
                selectedPosition = bindingAdapterPosition
                notifyDataSetChanged()
                onPostSelected(post)
            }
        }
    }
}
