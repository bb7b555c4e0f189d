/*
 * Every request goes through load, which shows loading, sends one ListViewState on success and
 * reports an error otherwise. Items and tasks are two paged streams over the same endpoint, each
 * with its own next page and has-more flag. A first fetch restarts its page at 1, and a next-page
 * fetch runs only while more remain. Marking a task reloads the tasks, and the fetched places are
 * kept in places for the map.
 */
package com.dorralia.raftr.isolatedview

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** Pages a list post's items and tasks, its places for the map, and opens single items. */
class ListIsolatedViewViewModel(private val repository: IsolatedViewRepository) : BaseViewModel() {

    /**
     * The channel has default capacity, so each send waits until the screen collects it.
     */
    private val stateChannel = Channel<ListViewState>()
    val state = stateChannel.receiveAsFlow()

    lateinit var post: Post
    var places: List<ListItem>? = null
    var hasMoreItems = false
        private set
    var hasMoreTasks = false
        private set
    /**
     * The next page to request for each stream, counted from 1 and advanced only after a
     * successful page.
     */
    private var itemsPage = 1
    private var tasksPage = 1

    /**
     * Sending suspends on the channel, so the idle state is sent from a coroutine.
     */
    fun setIdle() {
        handleLoading(LoadingState.OnIdle)
        viewModelScope.launch { stateChannel.send(ListViewState.OnIdle) }
    }

    fun fetchContentListItems(listId: Int) {
        itemsPage = 1
        fetchItems(listId, tasks = false) { ListViewState.OnListItemsReceived(it) }
    }

    fun fetchContentListItemsNextPage(listId: Int) {
        // Does nothing while hasMoreItems is false, which it is before the first page.
        if (hasMoreItems) fetchItems(listId, tasks = false) { ListViewState.OnNextListItemsReceived(it) }
    }

    fun getContentListTasks(listId: Int) {
        tasksPage = 1
        fetchItems(listId, tasks = true) { ListViewState.OnListTasksReceived(it) }
    }

    fun fetchContentListTasksNextPage(listId: Int) {
        if (hasMoreTasks) fetchItems(listId, tasks = true) { ListViewState.OnNextListTasksReceived(it) }
    }

    /** Every place of the list, for its map. */
    fun getContentListPlaces(listId: Int) {
        // Only one page of up to 100 location items is requested, so places beyond that are not
        // loaded.
        load({ repository.getContentListItems(listId, ListItem.ItemType.LOCATION.name, null, 1, PLACES_LIMIT) }) {
            places = it.result
            ListViewState.OnPlacesReceived(it.result)
        }
    }

    /** A person item opens with the member's profile. */
    fun getUserProfile(listItem: ListItem) {
        // A person item without an objectPk loads nothing.
        val userPk = listItem.objectPk ?: return
        load({ repository.getProfile(userPk.toString()) }) { ListViewState.OnProfileReceived(it, listItem) }
    }

    fun getListItemDetail(listItem: ListItem) {
        load({ repository.getListItemDetail(listItem.pk.toString()) }) { ListViewState.OnListItemReceived(it) }
    }

    fun markTaskCompleted(itemPk: Int) = markTask(itemPk, completed = true)

    fun markTaskIncomplete(itemPk: Int) = markTask(itemPk, completed = false)

    /** Changes the task and reloads the tasks so the list shows it. */
    private fun markTask(itemPk: Int, completed: Boolean) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            val response = raftrCall {
                if (completed) repository.markTaskCompleted(itemPk.toString()) else repository.markTaskIncomplete(itemPk.toString())
            }
            if (response is RaftrResponse.Success || response is RaftrResponse.EmptySuccess) {
                // On success the tasks reload from page 1 when the post has a contentlistId;
                // without one, nothing is sent.
                post.contentlistId?.let { getContentListTasks(it) }
            } else {
                handleError(response)
                handleLoading(LoadingState.OnIdle)
            }
        }
    }

    private fun fetchItems(listId: Int, tasks: Boolean, toState: (List<ListItem>) -> ListViewState) {
        val page = if (tasks) tasksPage else itemsPage
        // An empty item type asks for every type, and the tasks value is 1 for tasks and 0 for
        // items.
        load({ repository.getContentListItems(listId, "", if (tasks) 1 else 0, page, LIMIT) }) { result: PagedResult<ListItem> ->
            val more = result.links.next != null
            // Example: a first items fetch whose result has a next link gives hasMoreItems true
            // and itemsPage 2; a last page without a next link sets hasMoreItems to false.
            if (tasks) {
                hasMoreTasks = more
                tasksPage++
            } else {
                hasMoreItems = more
                itemsPage++
            }
            toState(result.result)
        }
    }

    /** Loads; the screen sets the view model idle once it has shown the state. */
    private fun <T> load(request: suspend () -> retrofit2.Response<T>, toState: (T) -> ListViewState) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Only a failure returns loading to OnIdle here.
            when (val response = raftrCall(request)) {
                is RaftrResponse.Success -> stateChannel.send(toState(response.data))
                else -> {
                    handleError(response)
                    handleLoading(LoadingState.OnIdle)
                }
            }
        }
    }

    companion object {
        private const val LIMIT = 10
        private const val PLACES_LIMIT = 100
    }
}
