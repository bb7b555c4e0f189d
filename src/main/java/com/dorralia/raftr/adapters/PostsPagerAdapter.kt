/*
 * Shows posts as full pager pages, choosing one of five card layouts per post from
 * ExplorePostsAdapter.viewTypeOf and filling it with the matching explore binding extension. The
 * view type decides the binding class in onCreateViewHolder, and onBindViewHolder dispatches on
 * that class, so the two stay matched. A tap on any card posts OpenPostDetailEvent with the post's
 * pk as a string and the post itself. Further posts arrive through addPosts.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.ItemExploreEventBinding
import com.dorralia.raftr.databinding.ItemExploreListBinding
import com.dorralia.raftr.databinding.ItemExplorePollBinding
import com.dorralia.raftr.databinding.ItemExplorePostBinding
import com.dorralia.raftr.databinding.ItemExploreRepostBinding
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.explore.setEventPost
import com.dorralia.raftr.explore.setExplorePost
import com.dorralia.raftr.explore.setListPost
import com.dorralia.raftr.explore.setPollPost
import com.dorralia.raftr.explore.setRePost
import com.dorralia.raftr.utils.BusProvider

/** Posts (mostly events) as full pages of the map's pager; a tap opens the post. */
class PostsPagerAdapter(
    private val context: Context,
    private val ownProfile: Profile,
    val posts: MutableList<Post>,
) : ExploreMutableAdapter(ExploreSection()) {
    /**
     * One map kept for the adapter's lifetime and handed to every event-card bind, so whatever
     * setEventPost stores in it survives rebinding and scrolling.
     */
    private val backgroundColorHashMap = hashMapOf<Int, String>()

    override fun getItemViewType(position: Int) = ExplorePostsAdapter.viewTypeOf(posts[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than the four named ones falls back to the plain post card.
        val binding: ViewBinding = when (viewType) {
            ExplorePostsAdapter.EVENT -> ItemExploreEventBinding.inflate(inflater, parent, false)
            ExplorePostsAdapter.LIST -> ItemExploreListBinding.inflate(inflater, parent, false)
            ExplorePostsAdapter.POLL -> ItemExplorePollBinding.inflate(inflater, parent, false)
            ExplorePostsAdapter.REPOST -> ItemExploreRepostBinding.inflate(inflater, parent, false)
            else -> ItemExplorePostBinding.inflate(inflater, parent, false)
        }
        // The inflated root's own layout params are replaced with the page params from
        // ExploreMutableAdapter.
        binding.root.layoutParams = pageLayoutParams()
        return ExplorePostsAdapter.CardViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val post = posts[position]
        // The cast holds because onCreateViewHolder only ever returns CardViewHolder.
        val binding = (holder as ExplorePostsAdapter.CardViewHolder).binding
        // Only event cards get the section, and only when its related value is non-null; otherwise
        // they get null.
        when (binding) {
            is ItemExploreEventBinding -> binding.setEventPost(post, section?.takeIf { it.related != null }, ownProfile, backgroundColorHashMap)
            is ItemExploreListBinding -> binding.setListPost(post)
            is ItemExplorePollBinding -> binding.setPollPost(post)
            is ItemExploreRepostBinding -> binding.setRePost(post)
            is ItemExplorePostBinding -> binding.setExplorePost(post)
        }
        binding.root.setOnClickListener { BusProvider.getInstance().post(OpenPostDetailEvent(post.pk.toString(), post)) }
    }

    override fun getItemCount() = posts.size

    /**
     * posts is the caller's own list, not a copy, so this also appends to the list the caller
     * holds; direct changes by the caller are not notified.
     */
    override fun addPosts(posts: List<Post>) {
        // Start is read before appending: 10 posts plus 4 more notifies positions 10 to 13.
        val start = this.posts.size
        this.posts.addAll(posts)
        notifyItemRangeInserted(start, posts.size)
    }
}
