/*
 * Draws a list of WildcardEntity items, each turned into a raft card, a shortcut card or one of
 * ExplorePostsAdapter's post cards, by its contentType and the object it carries. Raft cards use
 * ExploreRaftCardViewHolder. All other kinds share ExplorePostsAdapter.CardViewHolder, and
 * onBindViewHolder tells them apart by their binding class. The list starts from the section's
 * mixed content, is replaced by updateList and grows through addPosts.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Shortcut
import com.dorralia.raftr.api.entities.WildcardEntity
import com.dorralia.raftr.databinding.ItemExploreEventBinding
import com.dorralia.raftr.databinding.ItemExploreListBinding
import com.dorralia.raftr.databinding.ItemExplorePollBinding
import com.dorralia.raftr.databinding.ItemExplorePostBinding
import com.dorralia.raftr.databinding.ItemExploreRaftCardBinding
import com.dorralia.raftr.databinding.ItemExploreRepostBinding
import com.dorralia.raftr.databinding.ItemShortcutFeedBinding
import com.dorralia.raftr.events.explore.OpenExploreRaftEvent
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.events.explore.RaftCardOptionsClickEvent
import com.dorralia.raftr.explore.ExploreRaftCardViewHolder
import com.dorralia.raftr.explore.setEventPost
import com.dorralia.raftr.explore.setExplorePost
import com.dorralia.raftr.explore.setListPost
import com.dorralia.raftr.explore.setPollPost
import com.dorralia.raftr.explore.setRePost
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.handleShortcutLink

/**
 * Mixed content cards (posts of every kind, rafts and link shortcuts) of an explore section or of
 * the home's timely content. Opening a post is reported to [callbackPostOpened] before the post
 * opens. A shortcut to an app in the store goes to [callbackPostSelected] (or
 * [callbackLaunchGooglePlay]) with the store link, the shortcut's link and its title; other
 * shortcuts open their link.
 */
open class ExploreMixedContentAdapter(
    private val context: Context,
    private val ownProfile: Profile,
    exploreSection: ExploreSection? = null,
    private val callbackPostOpened: ((Post) -> Unit)? = null,
    private val callbackRaftSelected: ((Raft) -> Unit)? = null,
    private val callbackLaunchGooglePlay: ((url: String, originalUrl: String, title: String?) -> Unit)? = null,
    private val callbackPostSelected: ((url: String, originalUrl: String, title: String) -> Unit)? = null,
) : ExploreMutableAdapter(exploreSection) {

    /**
     * toMutableList makes a new list, so changes here leave the section's own list untouched.
     */
    val content = exploreSection?.mixedContent.orEmpty().toMutableList()

    /** Whether a tapped post opens by itself (OpenPostDetailEvent) besides [callbackPostOpened]. */
    protected open val opensPosts = true
    /**
     * One cache shared by every event card of this adapter, passed to setEventPost.
     */
    private val backgroundColorHashMap = hashMapOf<Int, String>()

    /** Whether cards are raised with a shadow. */
    @set:JvmName("assignEnabledShadows")
    var enabledShadows = false
        set(value) {
            field = value
            // Elevation is set in onBindViewHolder, so every card is rebound to pick up the
            // change.
            notifyDataSetChanged()
        }

    /**
     * For Java callers; the property's setter is renamed to assignEnabledShadows so it does not
     * clash with this function's JVM name.
     */
    fun setEnabledShadows(enabled: Boolean) {
        enabledShadows = enabled
    }

    /**
     * Replaces all entries; the section itself is not changed.
     */
    fun updateList(list: List<WildcardEntity>) {
        content.clear()
        content.addAll(list)
        notifyDataSetChanged()
    }

    override fun addPosts(posts: List<Post>) {
        val start = content.size
        // Each post is wrapped as a post-type entry, which getItemViewType sends to a post card.
        posts.forEach { post -> content.add(WildcardEntity().apply { contentType = POST_TYPE; this.post = post }) }
        // With 5 entries and 3 new posts, positions 5 to 7 are reported as inserted.
        notifyItemRangeInserted(start, posts.size)
    }

    override fun getItemViewType(position: Int): Int {
        val entity = content[position]
        return when {
            // A raft or shortcut entry without its object falls through to the post check, where a
            // null post gives the plain post card.
            entity.contentType == RAFT_TYPE && entity.raft != null -> RAFT
            entity.contentType == SHORTCUT_TYPE && entity.shortcut != null -> SHORTCUT
            else -> ExplorePostsAdapter.viewTypeOf(entity.post)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == RAFT) {
            return ExploreRaftCardViewHolder(ItemExploreRaftCardBinding.inflate(inflater, parent, false)) {
                BusProvider.getInstance().post(RaftCardOptionsClickEvent(it))
            }
        }
        // Each remaining type inflates its own layout, all wrapped in the same holder class.
        val binding: ViewBinding = when (viewType) {
            SHORTCUT -> ItemShortcutFeedBinding.inflate(inflater, parent, false)
            ExplorePostsAdapter.EVENT -> ItemExploreEventBinding.inflate(inflater, parent, false)
            ExplorePostsAdapter.LIST -> ItemExploreListBinding.inflate(inflater, parent, false)
            ExplorePostsAdapter.POLL -> ItemExplorePollBinding.inflate(inflater, parent, false)
            ExplorePostsAdapter.REPOST -> ItemExploreRepostBinding.inflate(inflater, parent, false)
            else -> ItemExplorePostBinding.inflate(inflater, parent, false)
        }
        return ExplorePostsAdapter.CardViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val entity = content[position]
        // 4 dp in pixels, so at density 2.0 that is 8 px; set on every bind because holders are
        // recycled.
        holder.itemView.elevation = if (enabledShadows) SHADOW_DP * context.resources.displayMetrics.density else 0f
        if (holder is ExploreRaftCardViewHolder) {
            val raft = entity.raft
            holder.bind(raft)
            holder.binding.root.setOnClickListener {
                // The callback runs before the open event is posted.
                callbackRaftSelected?.invoke(raft)
                BusProvider.getInstance().post(OpenExploreRaftEvent(raft))
            }
            return
        }
        // The cast holds because onCreateViewHolder makes only these two holder kinds.
        val binding = (holder as ExplorePostsAdapter.CardViewHolder).binding
        if (binding is ItemShortcutFeedBinding) {
            bindShortcut(binding, entity.shortcut)
            return
        }
        // An entry with no post is left showing whatever the holder showed before.
        val post = entity.post ?: return
        // Only event cards get the section, own profile, color cache and open callback.
        when (binding) {
            is ItemExploreEventBinding ->
                binding.setEventPost(post, section, ownProfile, backgroundColorHashMap, callbackPostOpened)
            is ItemExploreListBinding -> binding.setListPost(post)
            is ItemExplorePollBinding -> binding.setPollPost(post)
            is ItemExploreRepostBinding -> binding.setRePost(post)
            is ItemExplorePostBinding -> binding.setExplorePost(post)
        }
        binding.root.setOnClickListener {
            callbackPostOpened?.invoke(post)
            if (opensPosts) BusProvider.getInstance().post(OpenPostDetailEvent(post.pk.toString(), post))
        }
    }

    private fun bindShortcut(binding: ItemShortcutFeedBinding, shortcut: Shortcut) {
        binding.shortcutTitle.text = shortcut.title
        Glide.with(context).load(shortcut.image.url).centerCrop().into(binding.shortcutBackground)
        binding.root.setOnClickListener {
            // A shortcut with no url ignores taps.
            val url = shortcut.url ?: return@setOnClickListener
            val storeUrl = storeLinkOf(url)
            // callbackPostSelected wins over callbackLaunchGooglePlay and gets "" for a null
            // title. A store link with neither callback goes to handleShortcutLink, like any other
            // link.
            when {
                storeUrl != null && callbackPostSelected != null -> callbackPostSelected.invoke(storeUrl, url, shortcut.title.orEmpty())
                storeUrl != null && callbackLaunchGooglePlay != null -> callbackLaunchGooglePlay.invoke(storeUrl, url, shortcut.title)
                else -> handleShortcutLink(shortcut, context)
            }
        }
    }

    override fun getItemCount() = content.size

    private companion object {
        /**
         * Above ExplorePostsAdapter's 0 to 4, so the raft and shortcut types never collide with
         * post card types.
         */
        const val RAFT = 10
        const val SHORTCUT = 11
        const val POST_TYPE = "post"
        const val RAFT_TYPE = "raft"
        const val SHORTCUT_TYPE = "shortcut"
        const val SHADOW_DP = 4

        /** The store link ("market://details?id=...") for a link to an app's store page, else null. */
        fun storeLinkOf(url: String): String? {
            val id = when {
                // An existing market link comes back unchanged.
                url.startsWith("market://") -> return url
                url.contains("play.google.com/store/apps") -> android.net.Uri.parse(url).getQueryParameter("id")
                else -> null
            } ?: return null
            return "market://details?id=$id"
        }
    }
}
