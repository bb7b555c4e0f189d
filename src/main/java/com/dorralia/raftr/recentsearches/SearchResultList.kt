/*
 * Renders a paged list of mixed search results and turns a tap on one into navigation.
 * SearchResultList hands the rows to EndlessLazyColumn and maps each result's contentType string
 * to a Content kind, which picks the row's title and image. It also forwards loadMore and the
 * loading flag. A tap first calls the caller's onItemClicked with the raw type and pk, then
 * onSearchItemClicked. That function sends an analytics track when the user has an active
 * community and always posts a bus event for the screen to open. Any type that matches none of the
 * known ones is shown and handled as a post in both places.
 */
package com.dorralia.raftr.recentsearches

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.SearchResult
import com.dorralia.raftr.composeutils.EndlessLazyColumn
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.NotificationMap
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.SearchType

/**
 * The loading flag is only passed on as showBottomLoading; no request is made here, and paging
 * goes through the loadMore callback given to EndlessLazyColumn.
 */
@Composable
fun SearchResultList(
    list: List<SearchResult>,
    loadMore: () -> Unit,
    loading: Boolean,
    ownProfile: Profile,
    onItemClicked: (content: String, id: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Each row is keyed by the result's type and pk (a raft and a user may share a pk), so keys
    // follow the data rather than the row position.
    EndlessLazyColumn(
        list = list,
        keyProvider = { "${it.contentType}${it.pk}" },
        itemContent = { item ->
            val content = when (item.contentType) {
                SearchType.USER.toString() -> Content.User
                SearchType.RAFT.toString() -> Content.Raft
                SearchType.CHAT_MESSAGE.toString() -> Content.Message
                SearchType.CHAT_ROOM.toString() -> Content.Room
                else -> {
                    // Any contentType other than the four known ones lands here as a post,
                    // matching the final else in onSearchItemClicked, so the row's look and what
                    // its tap opens agree.
                    Content.Post
                }
            }
            val title = if (content == Content.Message) {
                // Chat message rows always show the message text, even when a title is present.
                item.text
            } else {
                // For other kinds an empty title falls back to the text, e.g. title "" with text
                // "hello" shows "hello".
                item.title.ifEmpty {
                    item.text
                }
            }
            // Posts show their content icon, every other result type its own image
            val imageUrl =
                (if (content == Content.Post) item.contentIconImage else item.image)?.url
            SearchResultItem(
                title ?: "",
                imageUrl.orEmpty(),
                content,
                onClick = {
                    onItemClicked(item.contentType, item.pk)
                    onSearchItemClicked(item, ownProfile)
                }
            )
        },
        loadMore = loadMore,
        modifier = modifier,
        showBottomLoading = loading
    ) {}
}

/**
 * The if/else chain checks types in the same order as the when in SearchResultList. In every
 * branch the analytics track is sent only when activeCommunity is non-null, but the bus event is
 * posted either way, so navigation still happens for a user without an active community.
 */
fun onSearchItemClicked(searchResult: SearchResult, ownProfile: Profile) {
    if (searchResult.contentType == SearchType.USER.toString()) {
        if (ownProfile.activeCommunity != null) {
            // Unlike the other four tracks, the profile track carries no title: only the community
            // demographic name, the community name, the viewer's analyticsId and the result pk as
            // a string.
            val openedTrack: Track = Track.createProfileSearchResultOpenedTrack(
                ownProfile.activeCommunity!!.demographic.name,
                ownProfile.activeCommunity!!.name,
                ownProfile.analyticsId,
                searchResult.pk.toString()
            )
            Analytics.with(RaftrApplication.raftrApplication).track(openedTrack)
        }
        BusProvider.getInstance().post(
            ProfileClicked(
                searchResult.pk,
                searchResult.title,
                searchResult.image.url
            )
        )
    } else if (searchResult.contentType == SearchType.RAFT.toString()) {
        if (ownProfile.activeCommunity != null) {
            val openedTrack: Track = Track.createRaftSearchResultOpenedTrack(
                ownProfile.activeCommunity!!.demographic.name,
                ownProfile.activeCommunity!!.name,
                ownProfile.analyticsId,
                searchResult.pk.toString(),
                searchResult.title
            )
            Analytics.with(RaftrApplication.raftrApplication).track(openedTrack)
        }
        BusProvider.getInstance().post(OnRaftClicked(searchResult.pk))
    } else if (searchResult.contentType == SearchType.CHAT_MESSAGE.toString()) {
        if (ownProfile.activeCommunity != null) {
            val openedTrack: Track = Track.createMessageSearchResultOpenedTrack(
                ownProfile.activeCommunity!!.demographic.name,
                ownProfile.activeCommunity!!.name,
                ownProfile.analyticsId,
                searchResult.pk.toString(),
                searchResult.title
            )
            Analytics.with(RaftrApplication.raftrApplication).track(openedTrack)
        }
        // A message result opens the chat whose id is read from the map built from its url and
        // parsed as an Int, rather than using pk as the chat room branch does.
        val newSearchResult: NotificationMap = NotificationMatcher.getNotificationMap(searchResult.url)
        BusProvider.getInstance().post(
            StartGroupChatScreenEvent(
                newSearchResult.value.toInt(),
                searchResult.title,
                true,
                null
            )
        )
    } else if (searchResult.contentType == SearchType.CHAT_ROOM.toString()) {
        if (ownProfile.activeCommunity != null) {
            val openedTrack: Track = Track.createChannelSearchResultOpenedTrack(
                ownProfile.activeCommunity!!.demographic.name,
                ownProfile.activeCommunity!!.name,
                ownProfile.analyticsId,
                searchResult.pk.toString(),
                searchResult.title
            )
            Analytics.with(RaftrApplication.raftrApplication).track(openedTrack)
        }
        // A chat room result opens its chat directly by pk, with the same title and flag values as
        // the message branch.
        BusProvider.getInstance().post(StartGroupChatScreenEvent(searchResult.pk, searchResult.title, true, null))
    } else {
        if (ownProfile.activeCommunity != null) {
            val openedTrack: Track = Track.createPostSearchResultOpenedTrack(
                ownProfile.activeCommunity!!.demographic.name,
                ownProfile.activeCommunity!!.name,
                ownProfile.analyticsId,
                searchResult.pk.toString(),
                searchResult.title
            )
            Analytics.with(RaftrApplication.raftrApplication).track(openedTrack)
        }
        // Posts, and every unmatched type, open by pk converted to a string.
        BusProvider.getInstance().post(OpenPostDetailEvent(searchResult.pk.toString()))
    }
}

/**
 * Preview with three rows and loading set to true, so the bottom loading state is shown along with
 * the rows; both callbacks do nothing.
 */
@Preview(showBackground = true)
@Composable
private fun RecentSearchListPreview() {
    // Each preview row gets its own instance and pk, so the row keys stay distinct.
    val searchResults = (1..3).map { id ->
        val searchResult = SearchResult()
        searchResult.pk = id
        searchResult.title = "test"
        searchResult.image = ImageResponse(
            "tttt",
            1,
            1,
            1
        )
        searchResult
    }
    SearchResultList(
        list = searchResults,
        loadMore = {

        },
        loading = true,
        ownProfile = Profile(),
        onItemClicked = { content, id ->

        }
    )
}
