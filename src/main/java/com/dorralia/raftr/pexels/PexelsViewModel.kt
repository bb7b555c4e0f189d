/*
 * Pages through stock photos from the repository, showing curated photos when there is no query
 * and search results otherwise. search resets paging, cancels any running request, and then loads
 * page one. loadNextPage does nothing while a page is loading or after the last page. Each page is
 * posted with a flag that is true only for page one, so the screen knows whether to replace the
 * list or append to it.
 */
package com.dorralia.raftr.pexels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.pexels.PexelsRepository
import com.dorralia.raftr.repository.pexels.PhotoResource
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Stock photos: the curated ones, or those matching a search, a page at a time. */
class PexelsViewModel(private val repository: PexelsRepository) : BaseViewModel() {

    /** Each page, and whether it starts a new list. */
    private val photosMutable = MutableLiveData<Pair<List<PhotoResource>, Boolean>>()
    val photos: LiveData<Pair<List<PhotoResource>, Boolean>> get() = photosMutable

    private var query: String? = null
    private var page = 1
    private var hasMore = true
    private var loading = false
    private var job: Job? = null

    fun search(query: String?) {
        // Cancelling the old job and clearing the flag lets the new search start at once instead
        // of waiting for the old request.
        job?.cancel()
        loading = false
        // Empty or blank text becomes null, so a query of "  " shows curated photos.
        this.query = query?.trim()?.ifEmpty { null }
        page = 1
        hasMore = true
        loadNextPage()
    }

    fun loadNextPage() {
        if (!hasMore || loading) return
        loading = true
        // The page and query are captured here, so a later search cannot change this request.
        val requestedPage = page
        val currentQuery = query
        job = viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val response = raftrCall {
                if (currentQuery == null) repository.getCurated(requestedPage, PER_PAGE)
                else repository.search(currentQuery, requestedPage, PER_PAGE)
            }
            // A cancelled request stops here and posts nothing. Its loading flag was already
            // cleared by search.
            if (!isActive) return@launch
            if (response is RaftrResponse.Success) {
                // A null nextPage ends paging until the next search.
                hasMore = response.data.nextPage != null
                page = requestedPage + 1
                // For example, page 1 posts true and replaces the list. Page 2 then posts false
                // and is appended, and page becomes 3.
                photosMutable.value = response.data.photos to (requestedPage == 1)
            } else {
                handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
            // The flag is cleared last, so scroll events during the request cannot start another
            // one.
            loading = false
        }
    }

    companion object {
        private const val PER_PAGE = 30
    }
}
