package com.dorralia.raftr.repository.listItem

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.ListItem
import retrofit2.Response

class ListItemRepository(private val client: ListItemClient) {
    private val limit = 20
    private var page = 1

    suspend fun getListItem(
        contentListId: String,
        listItemType: String? = null,
        tasks: Int? = 0,
        completed: Int? = null
    )
            : Response<PagedResult<ListItem>> {
        return client.api.getListItem(
            contentListId,
            listItemType,
            tasks,
            completed,
            page = page,
            limit = limit
        )
    }
}
