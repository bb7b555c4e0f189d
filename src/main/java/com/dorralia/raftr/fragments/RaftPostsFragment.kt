/*
 * Shows a paged list of posts from one of three sources chosen by the arguments. These are a
 * section's mixed content, a recurring event's occurrences, or a raft's posts, taken as recent,
 * from an explore URL, or as the user's bookmarks. reload drops pending requests, resets page and
 * hasMore, and dispatches to the matching loader. Each loader replaces the list on page 1 and
 * appends after that. Scroll listeners picked by the same test ask for the following pages. The
 * media buttons chain a permission request, a picker result and the post composer through
 * launchers registered when the fragment is constructed.
 */
package com.dorralia.raftr.fragments

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.PostsAdapter
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.SectionContent
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.composer.PostComposerActivity
import com.dorralia.raftr.databinding.FragmentRaftPostsBinding
import com.dorralia.raftr.events.CommentPostClicked
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.filtertopics.SaveFilteredTopicsEvent
import com.dorralia.raftr.utils.ImagePicker
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import androidx.recyclerview.widget.RecyclerView

/**
 * The posts (or events) of a raft, of an explore section or of a recurring event, paged. It is a
 * tab of the raft front page ([newInstance]) or a screen of its own (graph arguments).
 */
class RaftPostsFragment : BaseFragment() {

    private var binding: FragmentRaftPostsBinding? = null
    override val viewModel: BaseViewModel? = null
    private val disposables = CompositeDisposable()
    private var adapter: PostsAdapter? = null
    /**
     * Cleared when a response has no next link; the loaders return at once while it is false.
     */
    private var hasMore = true
    /**
     * Topic ids joined by commas, or null for no topic filter.
     */
    private var topics: String? = null
    /** Set by [showBookmarkedPosts]; [clearFilters] drops it again. */
    private var bookmarkedOnly = false

    /** The page asked for next; the scroll listeners advance it. */
    var page = 1
    /** Where the camera writes the photo being taken. */
    var currentPhotoPath: String? = null

    private val raft: Raft? get() = arguments?.getSerializableCompat("raft", Raft::class.java)
    private val apiUrl: String? get() = arguments?.getString("api_url")
    /**
     * getInt gives 0 when the key is absent, as does a missing Bundle through the elvis.
     */
    private val sectionPk: Int get() = arguments?.getInt("section_pk") ?: 0
    private val recurrencePk: Int get() = arguments?.getInt("recurrence_parent_pk") ?: 0
    /**
     * A positive section_pk makes this a section even without is_section.
     */
    private val isSection: Boolean get() = arguments?.getBoolean("is_section") == true || sectionPk > 0
    private val enablePin: Boolean get() = arguments?.getBoolean("enable_pin") == true
    private val embedded: Boolean get() = arguments?.getBoolean("embedded") == true

    /**
     * Activity-result launchers have to be registered before the fragment is created, so they are
     * property initializers rather than set up in onViewCreated.
     */
    private val galleryResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        ActivityResults.checkResult(it, GalleryResultListener(this))
    }
    private val attachmentsResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        ActivityResults.checkResult(it, AttachmentsResultListener(this))
    }
    /**
     * The photo and attachment buttons ask for the same permission but go to different callbacks.
     */
    private val photoPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        PhotoPermissionCallback(this).invoke(it)
    }
    private val videoPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        VideoPermissionCallback(this).invoke(it)
    }
    private val attachmentsPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        AttachmentsPermissionCallback(this).invoke(it)
    }

    override fun getPageName(): String = if (isSection) "Section Posts" else "Raft Posts"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentRaftPostsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        // The title bar is hidden when the fragment is embedded as a front-page tab.
        binding.titleBar.isVisible = !embedded
        // event_title wins over section_name, and the raft's name is the last fallback.
        binding.title.text = arguments?.getString("event_title") ?: arguments?.getString("section_name") ?: raft?.name
        binding.backButton.setOnClickListener { findNavController().popBackStack() }
        // Members of the raft can post media straight from its feed.
        binding.createBar.isVisible = raft?.isFollowing == true && !isSection && recurrencePk == 0
        binding.addPhotoButton.setOnClickListener { photoPermission.launch(mediaPermission("image")) }
        binding.addVideoButton.setOnClickListener { videoPermission.launch(mediaPermission("video")) }
        binding.addAttachmentButton.setOnClickListener { attachmentsPermission.launch(mediaPermission("image")) }
        val manager = LinearLayoutManager(requireContext())
        binding.postsRecycler.layoutManager = manager
        // Sections get the short adapter form with no raft. Raft, explore and recurring feeds pass
        // the raft and the flags.
        adapter = if (isSection) {
            PostsAdapter(requireContext(), profile, emptyList(), ::openPost)
        } else {
            PostsAdapter(requireContext(), profile, raft, emptyList(), !embedded, enablePin, false, true, ::openPost)
        }
        binding.postsRecycler.adapter = adapter
        // The listener follows the same order as reload: section first, then recurrence, then the
        // raft feed.
        binding.postsRecycler.addOnScrollListener(
            when {
                isSection -> SectionScrollListener(this, manager)
                recurrencePk > 0 -> RecurringScrollListener(this, manager)
                else -> object : EndlessRecyclerViewScrollListener(manager) {
                    override fun onLoadMore(aPage: Int, totalItemsCount: Int, view: RecyclerView) {
                        // This listener ignores aPage and advances the fragment's own counter
                        // before loading.
                        page += 1
                        getPosts()
                    }
                }
            }
        )
        reload()
        trackPageViewed()
    }

    override fun onDestroyView() {
        // Disposing requests in flight before dropping the binding keeps their callbacks from
        // running against a destroyed layout.
        disposables.clear()
        binding = null
        super.onDestroyView()
    }

    private fun mediaPermission(kind: String): String = when {
        // From Android 13, media permissions are split. Video asks for its own, while images and
        // attachments ask for the image one. Older versions ask for external storage read.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && kind == "video" -> Manifest.permission.READ_MEDIA_VIDEO
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Manifest.permission.READ_MEDIA_IMAGES
        else -> Manifest.permission.READ_EXTERNAL_STORAGE
    }

    private fun reload() {
        // Pending requests are dropped first, so a late page from the old query cannot land after
        // the reset.
        disposables.clear()
        page = 1
        hasMore = true
        when {
            isSection -> getSectionContent()
            recurrencePk > 0 -> getRecurringContent()
            else -> getPosts()
        }
    }

    private fun getPosts() {
        val url = apiUrl
        // Bookmarked mode wins over an explore URL, which wins over the raft's recent posts. In
        // bookmarked mode the topics string "3,7" is split back into a list.
        val source = if (bookmarkedOnly) {
            RaftrApiService.getInstance().getFeedPosts(false, page, raft?.pk, topics?.split(","), 0, true, null, null, null)
        } else if (url != null) {
            RaftrApiService.getInstance().getExplorePosts(url, page, LIMIT, topics, null, null, null)
        } else {
            RaftrApiService.getInstance().getRaftRecentPosts(raft?.pk ?: 0, page)
        }
        loadPosts(source)
    }

    /**
     * Uses the shared paging in loadPosts with the current page and LIMIT.
     */
    fun getRecurringContent() = loadPosts(RaftrApiService.getInstance().getRecurringEvents(recurrencePk, page, LIMIT))

    private fun loadPosts(source: Observable<PagedResult<Post>>) {
        // After the last page, calls do nothing until reload sets hasMore again.
        if (!hasMore) return
        // Captured when the request is made, so the response replaces or appends according to the
        // page it asked for.
        val firstPage = page == 1
        disposables.add(source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Post>>() {
                override fun onNext(result: PagedResult<Post>) {
                    hasMore = result.links.next != null
                    // Page 1 replaces the rows, so a reload drops the old list. Later pages append
                    // to it.
                    if (firstPage) adapter?.set(result.result) else adapter?.add(result.result)
                    showLoaded(adapter?.itemCount ?: 0)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // On failure the loading view still hides, and the empty view shows if nothing
                    // is listed.
                    showLoaded(adapter?.itemCount ?: 0)
                }
            }))
    }

    fun getSectionContent() {
        if (!hasMore) return
        val firstPage = page == 1
        disposables.add(RaftrApiService.getInstance().getSectionContent(sectionPk, page)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<SectionContent>() {
                override fun onNext(result: SectionContent) {
                    hasMore = result.links.next != null
                    // Mixed content can only be appended, so page 1 swaps in a fresh adapter to
                    // empty the list. Later pages append to that adapter.
                    if (firstPage) adapter = PostsAdapter(requireContext(), profile, emptyList(), ::openPost).also { binding?.postsRecycler?.adapter = it }
                    adapter?.addMixedContent(result.result)
                    showLoaded(adapter?.itemCount ?: 0)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    showLoaded(adapter?.itemCount ?: 0)
                }
            }))
    }

    private fun showLoaded(count: Int) {
        binding?.loading?.isVisible = false
        // The empty view shows only when the adapter ends up with no items.
        binding?.emptyView?.isVisible = count == 0
    }

    fun filterByTopic(event: SaveFilteredTopicsEvent) {
        // An empty selection clears the filter; ids [3, 7], for example, become "3,7".
        topics = event.selectedIds.takeIf { it.isNotEmpty() }?.joinToString(",")
        // Sections and recurring feeds keep the topic but do not reload.
        if (!isSection && recurrencePk == 0) reload()
    }

    /** Shows only the posts of this raft that the user bookmarked. */
    fun showBookmarkedPosts() {
        bookmarkedOnly = true
        // As with topics, sections and recurring feeds set the flag without reloading.
        if (!isSection && recurrencePk == 0) reload()
    }

    /** Drops the topic and bookmark filters and loads the feed again. */
    fun clearFilters() {
        topics = null
        bookmarkedOnly = false
        // Unlike the two filter setters, this reloads whatever the source, sections and recurring
        // feeds included.
        refreshFeed()
    }

    /** Loads the feed again from the first page, with the current filters. */
    fun refreshFeed() = reload()

    fun onPostUpdated(post: Post) {
        adapter?.updatePost(post)
    }

    fun onPostDeleted(post: Post) {
        adapter?.remove(post)
        // Re-checks the count, so removing the last post shows the empty view.
        showLoaded(adapter?.itemCount ?: 0)
    }

    fun openGalleryForPhoto() = galleryResult.launch(ImagePicker.createPickPhotoIntent())

    fun openGalleryForVideo() = galleryResult.launch(Intent(Intent.ACTION_GET_CONTENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "video/*"
    })

    fun openForAttachments() = attachmentsResult.launch(Intent(Intent.ACTION_GET_CONTENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "*/*"
        // Lets the picker return several files of any type.
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    })

    /** Opens the composer on [uri] for a post in this raft. */
    fun sendMediaIntent(uri: Uri) {
        val intent = Intent(requireContext(), PostComposerActivity::class.java)
        intent.putExtra("new_post_type", "new_media_post")
        intent.putExtra("raft_info_data", raft)
        intent.putExtra("media_uri", uri)
        intent.putExtra("create_context", "RAFT")
        startActivity(intent)
    }

    /**
     * Handed to the adapter as its click callback, so tapping a post opens it without the comment
     * box.
     */
    private fun openPost(post: Post) = navigateToPostFragment(post, false)

    fun navigateToPostFragment(event: PostClicked) = navigateToPostFragment(event.post, false)

    fun navigateToCommentsFragment(event: CommentPostClicked) = navigateToPostFragment(event.post, event.addComment)

    fun navigateToPostFragment(post: Post, addComment: Boolean) {
        findNavController().navigate(R.id.isolatedViewFragment, Bundle().apply {
            putString("post_id", post.pk.toString())
            putBoolean("add_comment", addComment)
        })
    }

    fun navigateToRaftEvents(raft: Raft?, url: String?, enablePin: Boolean) {
        // Opens this same destination again, this time as a standalone events list titled with the
        // events string.
        findNavController().navigate(R.id.raftPostsFragment, Bundle().apply {
            putSerializable("raft", raft)
            putString("api_url", url)
            putString("event_title", getString(R.string.events))
            putBoolean("events", true)
            putBoolean("enable_pin", enablePin)
            putBoolean("from_navigation", true)
        })
    }

    companion object {
        /**
         * The page size for explore and recurring requests.
         */
        private const val LIMIT = 20

        /**
         * Builds the embedded form used as a tab of the raft front page, with the title stored as
         * section_name.
         */
        fun newInstance(raft: Raft, url: String?, title: String?, enablePin: Boolean, enableBookmarked: Boolean) =
            RaftPostsFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("raft", raft)
                    putString("api_url", url)
                    putString("section_name", title)
                    putBoolean("enable_pin", enablePin)
                    putBoolean("enable_bookmarked", enableBookmarked)
                    putBoolean("embedded", true)
                }
            }
    }
}
