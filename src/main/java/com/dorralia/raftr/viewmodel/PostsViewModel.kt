/*
 * Keeps the home feed as one growing list: getPosts builds a feed request from the stored filters
 * and the current page, appends each delivered page to loaded and publishes a copy through posts.
 * The loading and hasMore flags allow one request at a time and stop requests after the last page.
 * A changed filter only takes effect from page 1 after resetPagination, which empties loaded.
 * updateFromRepository patches loaded in place with the changes PostsRepository reports, and
 * getTimelyContent fills a separate LiveData from PostRepository's flow.
 */
package com.dorralia.raftr.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.mvp.presenter.fragment.HomeFeedPresenter.HomeFeedConstants
import com.dorralia.raftr.postsfeed.PostsFilterByBottomSheetFragment
import com.dorralia.raftr.postsfeed.PostsTypeFilterBottomSheetFragment
import com.dorralia.raftr.repository.post.PostRepository
import com.dorralia.raftr.repository.posts.PostsRepository
import com.dorralia.raftr.storage.RaftrData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * The home posts feed: pages of posts under the stored filters (topics, location, hot sorting,
 * my rafts or bookmarks, post type), and the timely content above it. [postsLiveData] carries
 * the whole list loaded so far: after each new page, and after [updateFromRepository] with the
 * changes made on other screens.
 */
class PostsViewModel : ViewModel(), KoinComponent {
    private val raftrData: RaftrData by inject()
    private val postsRepository: PostsRepository by inject()
    private val postRepository: PostRepository by inject()
    private val disposables = CompositeDisposable()

    private val posts = MutableLiveData<List<Post>>()
    private val timelyContent = MutableLiveData<List<Post>>()
    /**
     * Holds the pages received so far, in order; posts only ever receives copies of it made with
     * toList, so observers never see it change under them.
     */
    private val loaded = mutableListOf<Post>()
    /**
     * Holds the next page to ask for; it advances only when a page arrives, so after onError
     * clears loading, the next getPosts retries the same page.
     */
    private var page = 1
    private var hasMore = true
    private var loading = false
    private var userGenerated = HomeFeedConstants.USER_GENERATED_CONTENT

    val ownProfile: Profile
        get() = raftrData.ownProfile

    val filterBy: Int
        get() = raftrData.homePostsFilterBy

    /**
     * Read from storage once, when the view model is created; requests use this property, not the
     * stored value.
     */
    var topicsIds: List<String> = raftrData.selectedTopicsIds.orEmpty()

    fun postsLiveData(): LiveData<List<Post>> = posts

    fun timelyContentLiveData(): LiveData<List<Post>> = timelyContent

    fun setUserGenerated(userGenerated: Int) {
        this.userGenerated = userGenerated
    }

    fun resetPagination() {
        page = 1
        hasMore = true
        loaded.clear()
        // Disposing the request in flight keeps a page built from the old filters from being
        // appended after the reset. A disposed request calls neither onNext nor onError, so
        // loading is cleared here by hand.
        disposables.clear()
        loading = false
    }

    /** Loads the next page of the feed, unless one is loading or the last page came. */
    fun getPosts() {
        if (loading || !hasMore) return
        loading = true
        val location = raftrData.selectedLocation
        // Several arguments go as null: an empty topic list, the radius when no location is stored
        // (otherwise 25 miles around it), the my-rafts flag unless that filter is chosen, and the
        // post type for any content filter missing from POST_TYPES.
        val request = RaftrApiService.getInstance().getFeedPosts(
            userGenerated == HomeFeedConstants.AUTO_GENERATED_CONTENT,
            page,
            null,
            topicsIds.ifEmpty { null },
            if (raftrData.homePostsFeedHotSort) 1 else 0,
            filterBy == PostsFilterByBottomSheetFragment.PostsFilterType.BOOKMARKS.id,
            location?.latitude,
            location?.longitude,
            if (location != null) LOCATION_RADIUS_MILES else null,
            if (filterBy == PostsFilterByBottomSheetFragment.PostsFilterType.MY_RAFTS.id) 1 else null,
            POST_TYPES[raftrData.homePostsFeedContentFilter],
        )
        disposables.add(
            request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Post>>() {
                    override fun onNext(result: PagedResult<Post>) {
                        loading = false
                        // A page with no next link is the last. For example, page 3 arriving
                        // without one sets hasMore to false and page to 4, and later calls return
                        // at once until resetPagination.
                        hasMore = result.links.next != null
                        page++
                        loaded.addAll(result.result)
                        posts.value = loaded.toList()
                    }

                    override fun onError(e: Throwable) {
                        loading = false
                        super.onError(e)
                    }
                })
        )
    }

    fun getTimelyContent() {
        viewModelScope.launch {
            try {
                // Each emission of the flow replaces the timely content with those of its entries
                // whose contentType is "post" and that carry a post; other entries are dropped.
                postRepository.fetchTimelyContentWithCache().collect { content ->
                    timelyContent.value = content.orEmpty().filter { it.contentType == "post" }.mapNotNull { it.post }
                }
            } catch (e: Exception) {
                // A failing flow leaves the section empty instead of keeping older content.
                Timber.e(e)
                timelyContent.value = emptyList()
            }
        }
    }

    /** Applies the posts changed or deleted elsewhere to the loaded feed, and re-sends it if it changed. */
    fun updateFromRepository() {
        val updated = postsRepository.getUpdated()
        val deleted = postsRepository.getDeleted()
        if (updated.isEmpty() && deleted.isEmpty()) return
        // Changed posts replace their loaded copies by pk at the same index, so order is kept, and
        // pks that are not loaded are ignored. For example, loaded [A, B, C] with B updated to B'
        // and C deleted becomes [A, B'].
        for (i in loaded.indices) updated[loaded[i].pk]?.let { loaded[i] = it }
        loaded.removeAll { deleted.containsKey(it.pk) }
        updated.clear()
        deleted.clear()
        posts.value = loaded.toList()
    }

    fun removeTopics() {
        topicsIds = emptyList()
        raftrData.removeHomePostsTopics()
    }

    fun clearLocationFilter() {
        raftrData.setSelectedLocation(null)
    }

    /**
     * Resets topics, location, content type and hot sort, but not filterBy; it neither resets
     * pagination nor reloads the feed.
     */
    fun clearAllFilters() {
        removeTopics()
        clearLocationFilter()
        raftrData.removeHomePostsFeedContentFilter()
        raftrData.setHomePostsFeedHotSort(false)
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    private companion object {
        const val LOCATION_RADIUS_MILES = 25

        /** The post_type sent for each PostsTypeFilterBottomSheetFragment.PostType id; ALL sends none. */
        val POST_TYPES = mapOf(
            PostsTypeFilterBottomSheetFragment.PostType.POSTS.id to "post",
            PostsTypeFilterBottomSheetFragment.PostType.POLLS.id to "poll",
            PostsTypeFilterBottomSheetFragment.PostType.LISTS.id to "list",
        )
    }
}
