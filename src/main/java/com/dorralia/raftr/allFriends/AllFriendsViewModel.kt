/*
 * Pages through a user's followed or following profiles through the repository and publishes each
 * page as an AllFriendsStates value. The first page comes as a fresh list and later ones as pages
 * to append. init must set the user and community before the first fetch, and resetPage must run
 * before fetching a new type or search from page 1. Follow and unfollow requests only report
 * failures.
 */
package com.dorralia.raftr.allFriends

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.AllFriendsRepository
import kotlinx.coroutines.launch

/** Whom a user follows and who follows them, in the active community, a page at a time. */
class AllFriendsViewModel(private val repository: AllFriendsRepository) : BaseViewModel() {

    private val _allFriendsLiveData = MutableLiveData<AllFriendsStates>(AllFriendsStates.OnIdle)
    val allFriendsLiveData: LiveData<AllFriendsStates> = _allFriendsLiveData

    /**
     * Zero until init runs.
     */
    private var userPk = 0
    private var communityPk = 0
    private var page = 1
    /**
     * Cleared when a response has no next link; getProfiles then does nothing until resetPage.
     */
    private var hasNext = true

    fun init(userPk: Int, communityPk: Int) {
        this.userPk = userPk
        this.communityPk = communityPk
    }

    fun resetPage() {
        page = 1
        hasNext = true
    }

    fun setIdle() {
        _allFriendsLiveData.value = AllFriendsStates.OnIdle
    }

    /** The next page of [type] (AllFriendsFragment.FOLLOWING or FOLLOWERS), filtered by [search]. */
    fun getProfiles(type: String, search: String? = null) {
        if (!hasNext) return
        // The page is captured before launching, so the result is labelled by the page it asked
        // for.
        val requested = page
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { repository.getProfiles(userPk, communityPk, type, search, requested, PAGE_SIZE) }) {
                is RaftrResponse.Success -> {
                    hasNext = response.data.links.next != null
                    // Example: a reply for page 1 sets page to 2 and emits OnFetchProfilesList; a
                    // reply for page 2 then yields OnFetchNextProfilesList.
                    page = requested + 1
                    _allFriendsLiveData.value = if (requested == 1) AllFriendsStates.OnFetchProfilesList(response.data.result, hasNext)
                    else AllFriendsStates.OnFetchNextProfilesList(response.data.result, hasNext)
                }
                else -> handleError(response)
            }
            // Loading ends after both success and error.
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun followUser(pk: Int) = send { repository.followUser(pk) }

    fun unFollowUser(pk: Int) = send { repository.unFollowUser(pk) }

    private fun <T> send(call: suspend () -> retrofit2.Response<T>) {
        viewModelScope.launch {
            val response = raftrCall(call)
            // EmptySuccess counts as success, since follow calls may return no body.
            if (response !is RaftrResponse.Success && response !is RaftrResponse.EmptySuccess) handleError(response)
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
