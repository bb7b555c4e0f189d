package com.dorralia.raftr.checkin

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.Response
import kotlin.reflect.KMutableProperty0

/**
 * One of the event's check-in or check-out member lists: searched and paged through the given
 * repository calls, with a selection of members and an admin action on it.
 */
abstract class EventMembersViewModel<S>(
    private val postProperty: KMutableProperty0<Post>,
    private val searchQuery: KMutableProperty0<String?>,
    private val hasMore: () -> Boolean,
    private val firstPage: suspend () -> Response<PagedResult<Profile>>,
    private val nextPage: suspend () -> Response<PagedResult<Profile>>,
    private val listState: (List<Profile>) -> S,
    private val pageState: (List<Profile>) -> S,
) : BaseViewModel() {

    private val stateChannel = Channel<S>()
    val state: Flow<S> = stateChannel.receiveAsFlow()

    val selectedMembers = arrayListOf<Profile>()
    private var loadingPage = false
    private var pageJob: Job? = null

    /** The event post; setting it also starts the list without a search. */
    var post: Post
        get() = postProperty.get()
        set(value) {
            postProperty.set(value)
            searchQuery.set(null)
        }

    /** Reloads the first page for [query]. */
    protected fun loadMembers(query: String?) {
        searchQuery.set(query)
        pageJob?.cancel()
        loadingPage = false
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall(firstPage)) {
                is RaftrResponse.Success -> stateChannel.send(listState(response.data.result))
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun loadNextPage() {
        if (loadingPage || !hasMore()) return
        loadingPage = true
        pageJob = viewModelScope.launch {
            val response = raftrCall(nextPage)
            if (!isActive) return@launch
            when (response) {
                is RaftrResponse.Success -> stateChannel.send(pageState(response.data.result))
                else -> handleError(response)
            }
            loadingPage = false
        }
    }

    /** Adds the member to the selection, or removes them if already selected. */
    fun updateMembers(profile: Profile) {
        if (!selectedMembers.removeAll { it.pk == profile.pk }) selectedMembers.add(profile)
    }

    /** Sends [request] for the selection; on success clears it, sends [successState] and reloads. */
    protected fun <T> updateSelected(request: suspend (ArrayList<Profile>) -> Response<T>, successState: (T?) -> S) {
        if (selectedMembers.isEmpty()) return
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val response = raftrCall { request(selectedMembers) }
            if (response is RaftrResponse.Success || response == RaftrResponse.EmptySuccess) {
                selectedMembers.clear()
                stateChannel.send(successState(if (response is RaftrResponse.Success) response.data else null))
                loadMembers(searchQuery.get())
            } else handleError(response)
            handleLoading(LoadingState.OnIdle)
        }
    }
}
