/*
 * Sealed set of states for a list screen. Each variant carries only its payload: list items, tasks
 * or places, one item, or a profile paired with the item it belongs to.
 */
package com.dorralia.raftr.isolatedview

import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Profile

sealed class ListViewState {
    object OnIdle : ListViewState()
    /**
     * The Next variants are separate types with the same payload, so a receiver can handle a later
     * delivery apart from the first.
     */
    data class OnListItemsReceived(val items: List<ListItem>) : ListViewState()
    data class OnNextListItemsReceived(val items: List<ListItem>) : ListViewState()
    data class OnListTasksReceived(val items: List<ListItem>) : ListViewState()
    data class OnNextListTasksReceived(val items: List<ListItem>) : ListViewState()
    data class OnPlacesReceived(val items: List<ListItem>) : ListViewState()
    data class OnProfileReceived(val profile: Profile, val listItem: ListItem) : ListViewState()
    data class OnListItemReceived(val listItem: ListItem) : ListViewState()
}
