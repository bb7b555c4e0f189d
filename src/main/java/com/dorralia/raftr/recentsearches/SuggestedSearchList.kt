/*
 * Renders a mixed list of Profile and Raft search suggestions as a scrolling column of
 * SearchResultItem rows. Each row's name, image URL, content type and click action are chosen by
 * the item's runtime type. A click posts a ProfileClicked or OnRaftClicked event on the shared
 * bus.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.SearchResult
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.utils.BusProvider

@Composable
fun SuggestedSearchList(
    suggestedSearch: List<Any>,
    modifier: Modifier = Modifier,
){
    LazyColumn(modifier = modifier) {
        // Keys come from type and pk (a person and a raft may share a pk) so Compose can keep each
        // row's state when the list changes; a Profile or Raft with a null pk throws at the !! below.
        items(
            items = suggestedSearch,
            key = { item ->
                when (item) {
                    is Profile -> "user${item.pk!!}"
                    is Raft -> "raft${item.pk!!}"
                    else -> ""
                }
            }
        ) {
            val name = when (it) {
                is Profile -> it.name
                is Raft -> it.name
                else -> ""
            }
            val image = when (it) {
                is Profile -> it.profileImage?.url
                is Raft -> it.image?.url
                else -> ""
            }
            // Anything that is not a Profile, including items of other types, gets the Raft
            // content style.
            val content = when (it) {
                is Profile -> Content.User
                else -> Content.Raft
            }
            // Each listener captures its item's pk, and the profile event also carries the name
            // and image URL resolved above.
            val clickListener: () -> Unit = when (it) {
                is Profile -> { {
                    BusProvider.getInstance().post(ProfileClicked(it.pk, name, image))
                } }
                is Raft -> { {
                    BusProvider.getInstance().post(OnRaftClicked(it.pk))
                } }
                else -> { {} }
            }
            // Null names or URLs become empty strings, so a Profile without a profile image passes
            // an empty URL.
            SearchResultItem(name?: "", image?: "", content, clickListener)
        }
    }
}

@RaftrPreview
@Composable
private fun SuggestedSearchListPreview() {
    // SearchResult matches neither Profile nor Raft, so every preview row takes the else branches.
    val result = SearchResult()
    result.title = "test"
    result.image = ImageResponse("tttt", 1, 1, 1)
    SuggestedSearchList(
        suggestedSearch = listOf(result, result, result)
    )
}
