package com.dorralia.raftr.listItem

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.isolatedview.IsolatedViewClient
import com.dorralia.raftr.repository.listItem.ListItemRepository
import com.dorralia.raftr.repository.post.PostRepository
import com.dorralia.raftr.utils.BusProvider
import kotlinx.coroutines.launch

/**
 * The list item screen's shared state: the post being read (kept by [PostRepository]) and an
 * item loaded by id, which goes to the screen's presenter as [ListItemModel.ListItemReceived].
 */
class ListItemViewModel(
    private val postRepository: PostRepository,
    private val listItemRepository: ListItemRepository
) : BaseViewModel() {

    /** The single item endpoint is not part of [listItemRepository]; it is the isolated view's. */
    private val itemClient = IsolatedViewClient()

    /** The post whose list the item belongs to, when one is being read. */
    val post: Post?
        get() = postRepository.post

    fun fetchListItem(itemId: String) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall { itemClient.api.getListItemDetail(itemId) }) {
                is RaftrResponse.Success -> BusProvider.getInstance().post(ListItemModel.ListItemReceived(response.data))
                else -> handleError(response)
            }
            handleLoading(LoadingState.OnIdle)
        }
    }
}
