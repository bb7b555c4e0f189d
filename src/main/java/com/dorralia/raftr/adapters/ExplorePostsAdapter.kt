/*
 * Copies the section's posts, picks a card type for each with viewTypeOf, inflates that type's
 * layout and wraps it in the shared CardViewHolder. On bind, the binding's class decides which
 * set…Post function fills it. The own profile, which only event cards need, comes from a RaftrData
 * obtained from Koin while the adapter is constructed.
 */
package com.dorralia.raftr.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Post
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
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import org.koin.core.context.GlobalContext
import javax.inject.Inject

/** An explore section's posts as cards (event, list, poll, repost or plain); a tap opens the post. */
class ExplorePostsAdapter(section: ExploreSection) : ExploreMutableAdapter(section) {

    /**
     * Event cards are only filled while this gives an own profile.
     */
    @JvmField
    @Inject
    var raftrData: RaftrData? = null

    private val posts = section.posts.orEmpty().toMutableList()
    /**
     * Shared by all event cards of this adapter through setEventPost.
     */
    private val backgroundColorHashMap = hashMapOf<Int, String>()

    init {
        // Runs at construction, so Koin must already be started; GlobalContext.get() throws
        // IllegalStateException otherwise.
        ExplorePostsAdapter_MembersInjector.injectRaftrData(this, GlobalContext.get().get())
    }

    override fun getItemViewType(position: Int) = viewTypeOf(posts[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding: ViewBinding = when (viewType) {
            EVENT -> ItemExploreEventBinding.inflate(inflater, parent, false)
            LIST -> ItemExploreListBinding.inflate(inflater, parent, false)
            POLL -> ItemExplorePollBinding.inflate(inflater, parent, false)
            REPOST -> ItemExploreRepostBinding.inflate(inflater, parent, false)
            else -> ItemExplorePostBinding.inflate(inflater, parent, false)
        }
        return CardViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val post = posts[position]
        val binding = (holder as CardViewHolder).binding
        when (binding) {
            is ItemExploreEventBinding -> raftrData?.ownProfile?.let {
                binding.setEventPost(post, section, it, backgroundColorHashMap)
            }
            is ItemExploreListBinding -> binding.setListPost(post)
            is ItemExplorePollBinding -> binding.setPollPost(post)
            is ItemExploreRepostBinding -> binding.setRePost(post)
            is ItemExplorePostBinding -> binding.setExplorePost(post)
        }
        binding.root.setOnClickListener { BusProvider.getInstance().post(OpenPostDetailEvent(post.pk.toString(), post)) }
    }

    override fun getItemCount() = posts.size

    override fun addPosts(posts: List<Post>) {
        val start = this.posts.size
        this.posts.addAll(posts)
        // New posts are reported at the old end: 10 posts plus 4 new gives positions 10 to 13.
        notifyItemRangeInserted(start, posts.size)
    }

    /**
     * One holder class for every card kind; the binding it carries tells them apart.
     */
    class CardViewHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)

    companion object {
        /**
         * These values are view types both here and in ExploreMixedContentAdapter.
         */
        const val POST = 0
        const val EVENT = 1
        const val LIST = 2
        const val POLL = 3
        const val REPOST = 4

        /** Which card shows [post]. */
        fun viewTypeOf(post: Post?): Int = when {
            // Checked in this order, so a post with both an event and a poll gets the event card;
            // a null post gets the plain card.
            post == null -> POST
            post.event != null -> EVENT
            post.contentList != null -> LIST
            post.poll != null -> POLL
            post.repost != null -> REPOST
            else -> POST
        }
    }
}
