/*
 * Shows a paged list of the user's recent searches as RecentSearchItem rows and turns a tap on a
 * row into an analytics event plus a bus event. RecentSearchList gives the entries to
 * EndlessLazyColumn, keyed by pk. For each entry it picks the row label from the entry's own
 * contentType and the icon kind from its nested searchResult's contentType. A tap calls
 * onSearchItemClicked, which branches on the entry's contentType again. Typed result kinds send a
 * Track event and then post a navigation event; any other value posts the stored query to open a
 * results screen.
 */
package com.dorralia.raftr.recentsearches

import android.text.TextUtils
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.SearchHistory
import com.dorralia.raftr.composeutils.EndlessLazyColumn
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.events.search.ShowSearchResultsScreenEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.SearchType

/**
 * loadMore is passed straight to EndlessLazyColumn to fetch more rows, and ownProfile is read only
 * when a row is tapped, to fill analytics fields.
 */
@Composable
fun RecentSearchList(
    list: List<SearchHistory>,
    loadMore: () -> Unit,
    ownProfile: Profile,
    modifier: Modifier = Modifier,
) {
    EndlessLazyColumn(
        list,
        idSelector = {
            it.pk
        },
        item = { searchHistory: SearchHistory ->
            var contentType: String?
            var searchContent: String?

            val iconImageUrl = searchHistory.iconImage?.url
            if (TextUtils.isEmpty(searchHistory.contentType)) {
                // TextUtils.isEmpty is true for both null and "", so an entry with no contentType
                // counts as a plain typed search, and its label is the query text.
                searchContent = searchHistory.searchQuery
            } else {
                contentType = searchHistory.contentType
                // USER, RAFT and CHAT_ROOM results use the result's title and CHAT_MESSAGE uses
                // its text. An unrecognised contentType gives "", so the row shows an empty label.
                searchContent = when {
                    contentType == SearchType.USER.toString() -> {
                        searchHistory.searchResult?.title
                    }

                    contentType == SearchType.RAFT.toString() -> {
                        searchHistory.searchResult?.title
                    }

                    contentType == SearchType.CHAT_ROOM.toString() -> {
                        searchHistory.searchResult?.title
                    }

                    contentType == SearchType.CHAT_MESSAGE.toString() -> {
                        searchHistory.searchResult?.text
                    }

                    contentType == SearchType.POST.toString() -> {
                        // POST falls back to text when title is null or empty. For example, title
                        // "" and text "hello" gives the label "hello".
                        if (TextUtils.isEmpty(searchHistory.searchResult?.title)) {
                            searchHistory.searchResult?.text
                        } else {
                            searchHistory.searchResult?.title
                        }
                    }

                    else -> {
                        ""
                    }
                }
            }
            contentType = searchHistory.searchResult?.contentType
            val repliedContent = when {
                // The icon kind is chosen from searchResult's contentType, which was reassigned
                // just above. It is not chosen from the entry's contentType that picked the label,
                // so the two choices can come from different values.
                contentType == SearchType.USER.toString() -> {
                    Content.User
                }

                contentType == SearchType.RAFT.toString() -> {
                    Content.Raft
                }

                contentType == SearchType.CHAT_MESSAGE.toString() -> {
                    Content.Message
                }

                contentType == SearchType.CHAT_ROOM.toString() -> {
                    Content.Room
                }

                contentType == SearchType.POST.toString() -> {
                    Content.Post
                }

                else -> {
                    // Reached when searchResult is null (contentType is then null) or holds an
                    // unmatched type, so the row gets the plain search kind.
                    Content.Search
                }
            }
            RecentSearchItem(
                text = searchContent ?: "",
                image = iconImageUrl ?: "",
                content = repliedContent
            ) {
                // The lambda captures this row's entry and the profile, so the tap handler gets
                // the data that was current when the row was composed.
                onSearchItemClicked(searchHistory, ownProfile)
            }
        },
        loadMore = loadMore,
        modifier = modifier
    )
}

/**
 * Branches on the entry's contentType, not the searchResult's. Each result branch builds Track
 * properties from the active community's demographic name, the community name and analyticsId,
 * sends them through Analytics, and only then posts one event on the bus.
 */
private fun onSearchItemClicked(
    searchHistory: SearchHistory,
    ownProfile: Profile
) {
    val searchResult = searchHistory.searchResult
    val contentType = searchHistory.contentType
    when {
        contentType == SearchType.USER.toString() -> {
            // When searchResult is null, searchResult?.pk.toString() gives the string "null"
            // rather than failing, because Kotlin defines toString on nullable receivers.
            val eventProperties =
                Track.createProfileSearchResultOpenedTrack(
                    ownProfile!!.activeCommunity.demographic.name,
                    ownProfile.activeCommunity.name,
                    ownProfile.analyticsId,
                    searchResult?.pk.toString()
                )
            Analytics.with(RaftrApplication.raftrApplication).track(eventProperties)
            BusProvider.getInstance().post(
                ProfileClicked(
                    searchResult?.pk,
                    searchResult?.title, searchResult?.image?.url
                )
            )
        }

        contentType == SearchType.RAFT.toString() -> {
            val eventProperties =
                Track.createPostSearchResultOpenedTrack(
                    ownProfile!!.activeCommunity.demographic.name,
                    ownProfile.activeCommunity.name,
                    ownProfile.analyticsId,
                    searchResult?.pk.toString(),
                    searchResult?.title
                )
            Analytics.with(RaftrApplication.raftrApplication).track(eventProperties)
            // Opens the raft by the result's pk; the analytics call above uses the post-opened
            // track builder.
            BusProvider.getInstance().post(
                OnRaftClicked(searchResult?.pk)
            )
        }

        contentType == SearchType.CHAT_MESSAGE.toString() -> {
            val eventProperties =
                Track.createMessageSearchResultOpenedTrack(
                    ownProfile!!.activeCommunity.demographic.name,
                    ownProfile.activeCommunity.name,
                    ownProfile.analyticsId,
                    searchResult?.pk.toString(),
                    searchResult?.title
                )
            Analytics.with(RaftrApplication.raftrApplication).track(eventProperties)
            // The chat room id is taken from the result's url through NotificationMatcher. Its
            // value is converted with toInt and used in place of the result's pk, which the
            // CHAT_ROOM branch uses.
            val titleValue = NotificationMatcher.getNotificationMap(
                searchResult?.url
            )
            BusProvider.getInstance()
                .post(
                    StartGroupChatScreenEvent(
                        titleValue.value.toInt(),
                        searchResult?.title,
                        true,
                        null
                    )
                )
        }

        contentType == SearchType.CHAT_ROOM.toString() -> {
            val eventProperties =
                Track.createChannelSearchResultOpenedTrack(
                    ownProfile!!.activeCommunity.demographic.name,
                    ownProfile.activeCommunity.name,
                    ownProfile.analyticsId,
                    searchResult?.pk.toString(),
                    searchResult?.title
                )
            Analytics.with(RaftrApplication.raftrApplication).track(eventProperties)
            // Rooms open directly by the result's pk and pass the same true and null arguments as
            // the message branch.
            BusProvider.getInstance().post(
                StartGroupChatScreenEvent(
                    searchResult?.pk,
                    searchResult?.title,
                    true, null
                )
            )
        }

        contentType == SearchType.POST.toString() -> {
            val eventProperties =
                Track.createPostSearchResultOpenedTrack(
                    ownProfile!!.activeCommunity.demographic.name,
                    ownProfile.activeCommunity.name,
                    ownProfile.analyticsId,
                    searchResult?.pk.toString(),
                    searchResult?.title
                )
            Analytics.with(RaftrApplication.raftrApplication).track(eventProperties)
            // The post id is sent as a string, so a missing searchResult gives "null".
            BusProvider.getInstance()
                .post(OpenPostDetailEvent(searchResult?.pk.toString()))
        }

        else -> {
            // Plain query entries send no analytics. The saved query and search type are posted so
            // the results screen opens for that search.
            val searchQuery = searchHistory.searchQuery
            val searchType = searchHistory.searchType
            BusProvider.getInstance()
                .post(ShowSearchResultsScreenEvent(searchQuery, searchType))
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun RecentSearchListPreview() {
    // This preview entry sets only a query and an icon image and no contentType, so each of the
    // three rows takes its label from searchQuery.
    val history = SearchHistory()
    history.searchQuery = "test"
    history.iconImage = ImageResponse("tttt", 1,1,1)

    // The same entry object appears three times. The default Profile is read only if a row is
    // tapped.
    RecentSearchList(
        list = listOf(
            history,
            history,
            history,
        ),
        {},
        ownProfile = Profile()
    )
}
