/*
 * Hosts a Compose recent-search screen inside a view-based fragment and forwards the screen's user
 * actions to a view model shared across the activity. onCreateView inflates the binding and sets
 * the composable content, with each screen callback wired to a small fragment method that calls
 * one view-model method. onViewCreated then clears the previous screen state and loads the search
 * history. The navigate methods build argument bundles and move through the navigation graph to
 * search results, raft pages, posts, chat channels or profiles.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentSearchBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.recentsearches.RecentSearchScreen
import com.dorralia.raftr.recentsearches.model.RecentSearchViewModel
import com.dorralia.raftr.theme.RaftrTheme
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.NotificationMatcher
import org.koin.androidx.viewmodel.ext.android.activityViewModel

class SearchFragment : BaseFragment() {

    private lateinit var binding: FragmentSearchBinding
    /**
     * Koin's activityViewModel scopes this view model to the activity, so it outlives this
     * fragment's view and is shared with other fragments in the same activity; onViewCreated
     * resets it for that reason.
     */
    override val viewModel: RecentSearchViewModel by activityViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentSearchBinding.inflate(inflater, container, false)
        binding.composeView.apply {
            // Ties disposal of the composition to the fragment's view lifecycle rather than the
            // fragment's, so a view recreated from the back stack starts a fresh composition.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                RaftrTheme {
                    // State is read straight from the view model, while every user action goes
                    // back through a fragment method; ownProfile is the profile inherited from the
                    // base fragment.
                    RecentSearchScreen(
                        searchHistory = viewModel.searchHistory,
                        searchResults = viewModel.searchResults,
                        searchQuery = viewModel.query,
                        onQueryChanged = { query ->
                            onSearchQueryChanged(query)
                        },
                        suggestedSearch = viewModel.suggestedSearch,
                        loading = viewModel.isLoading,
                        loadingPage = viewModel.isLoadingPage,
                        loadMoreResults = {
                            onLoadMoreResults()
                        },
                        loadMoreHistory = {
                            onLoadMoreHistory()
                        },
                        onClearSearch = {
                            onClearRecentSearch()
                        },
                        onItemClicked = {contentType, itemId ->
                            onSearchItemClicked(contentType, itemId)
                        },
                        ownProfile = profile
                    )
                }
            }
        }
        return binding.root
    }

    fun onSearchItemClicked(contentType: String?, itemId: Int?){
        // Records the current query together with the type and id of the clicked item.
        viewModel.saveSearch(viewModel.query, contentType, contentType, itemId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The reset runs before the history load, so state left over from an earlier visit is
        // cleared before new history arrives.
        viewModel.resetSearchScreenState()
        viewModel.getSearchHistory()
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }


    fun onLoadMoreResults(){
        viewModel.getSearchNextPage()
    }

    fun onLoadMoreHistory(){
        viewModel.getSearchHistoryNextPage()
    }

    /**
     * Called with the full query text whenever the screen reports a change.
     */
    fun onSearchQueryChanged(query: String){
        viewModel.search(query)
    }

    fun onClearRecentSearch(){
        viewModel.clearRecentSearch()
    }

    override fun getPageName(): String {
        return "Search"
    }

    fun navigateToSearchResultsFragment(
        query: String?,
        searchMode: String?
    ) {
        val bundle = Bundle()
        bundle.putString("query", query)
        // The mode key is added only when non-null, so the destination finds it absent rather than
        // holding a null.
        searchMode?.let {
            bundle.putString("mode", it)
        }
        findNavController().navigate(
            R.id.action_searchFragment_to_searchResultsFragment,
            bundle
        )
    }

    fun navigateToRaftFrontPageFragment(
        raftPk: Int,
        raftFeatureDefault: Int,
        showPosts: Boolean,
        showEvents: Boolean,
        notificationType: NotificationMatcher.Type
    ) {
        val bundle = Bundle()
        bundle.putInt("raft_pk", raftPk)
        bundle.putInt("raft_feature", raftFeatureDefault)
        bundle.putBoolean("show_posts", showPosts)
        bundle.putBoolean("show_events", showEvents)
        // putSerializable needs NotificationMatcher.Type to implement Serializable.
        bundle.putSerializable("notification_type", notificationType)
        findNavController().navigate(R.id.action_searchFragment_to_raftFrontPageFragment, bundle)
    }

    fun navigateToPostFragment(
        event: OpenPostDetailEvent,
    ) {
        val bundle = Bundle()
        bundle.putString("post_id", event.postId)
        findNavController().navigate(R.id.action_searchFragment_to_isolatedViewFragment, bundle)
    }

    fun navigateToGroupChatFragment(
        roomPk: Int,
        roomName: String,
        isRoom: Boolean,
    ) {
        Bundle().apply {
            putInt("room_pk", roomPk)
            putString("room_name", roomName)
            putBoolean("room", isRoom)
        }.also {
            findNavController().navigate(
                R.id.action_searchFragment_to_raftChannelFragment,
                it
            )
        }
    }

    /**
     * Picks a destination from the room: a default channel opens its raft's front page with chat
     * shown, a room with a raft opens the channel screen with the raft's name, and any other room
     * falls through to the three-argument overload.
     */
    fun navigateToGroupChatFragment(
       chatRoom: Room
    ) {
        if (chatRoom.isDefaultChannel) {
            Bundle().apply {
                putInt("raft_pk", chatRoom.raft!!.pk)
                putBoolean("show_chat", true)
            }.also {
                findNavController().navigate(
                    R.id.action_searchFragment_to_raftFrontPageFragment,
                    it
                )
            }
            // Returning here stops the when below from starting a second navigation.
            return
        }
        when {
            chatRoom.raft != null -> {
                Bundle().apply {
                    putInt("room_pk", chatRoom.pk.toInt())
                    putString("room_name", chatRoom.name)
                    putString("raft_name", chatRoom.raft.name)
                }.also {
                    findNavController().navigate(
                        R.id.action_searchFragment_to_raftChannelFragment,
                        it
                    )
                }
            }
            else -> {
                // Rooms without a raft get their display name from ChatUtils and are flagged with
                // "room" set to true, with no raft_name.
                navigateToGroupChatFragment(chatRoom.pk.toInt(), ChatUtils.getChatRoomName(chatRoom),  true)
            }
        }
    }

    fun navigateToProfileFragment(
        event: ProfileClicked
    ) {
        // The event pk is a string, so the own-profile pk is converted to a string before the two
        // are compared; a match opens the own-profile screen with an empty bundle.
        if (event.pk == sharedPreferences.ownProfile.pk.toString()) {
            val bundle = Bundle()
            findNavController().navigate(
                R.id.action_searchFragment_to_myProfileFragment,
                bundle
            )
        } else {
            val bundle = Bundle()
            // toInt throws NumberFormatException if event.pk is not a number.
            val profile = Profile(event.name, event.imageUrl, event.pk.toInt())
            // Navigation happens only for a positive pk; for example, an event pk of "0" gives pk
            // 0 and nothing happens.
            if (profile.pk != null && profile.pk > 0) {
                bundle.putInt("user_pk", profile.pk)
                // The viewer's active community is passed along with the target user's pk.
                bundle.putInt(
                    "home_community_pk",
                    sharedPreferences.ownProfile.activeCommunity.pk
                )
                findNavController().navigate(
                    R.id.action_searchFragment_to_userProfileFragment,
                    bundle
                )
            }
        }
    }
}
