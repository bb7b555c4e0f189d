/*
 * Shows the "all" list of the user's rafts stream in a RecyclerView, driven by a
 * YourRaftsViewModel that other fragments of the same activity share. onViewCreated observes
 * yourRaftsState, asks for the first stream page, observes the loading state and attaches the
 * adapter. Each state goes to a handler: the first page replaces the list and hides the
 * full-screen loader, and later pages are appended. After either, the show-more row is added or
 * removed by hasNextPage, and the fragment then adds a join-more row or asks for discovery rafts.
 * Adapter callbacks log analytics and navigate through the parent HomeFragment, or send join
 * requests to the view model, whose results come back as states.
 */
package com.dorralia.raftr.yourRafts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.home.TrackHome
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftRequest
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.databinding.FragmentYourRaftAllBinding
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.repository.stream.StreamEntry
import com.dorralia.raftr.yourRafts.adapter.YourRaftsAllAdapter
import com.dorralia.raftr.yourRafts.adapter.uimodel.DiscoveryMoreRaftsToJoin
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class YourRaftsAllFragment : BaseFragment() {

    /**
     * Set in onCreateView, so reading it before the view is inflated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentYourRaftAllBinding

    companion object {
        /**
         * Profiles following at least this many rafts get a join-more row instead of a discovery
         * fetch.
         */
        const val MIN_RAFTS_FOLLOWING_COUNT = 3
        @JvmStatic
        fun newInstance() = YourRaftsAllFragment()
    }

    /**
     * sharedViewModel scopes the instance to the host activity, so its state and fetched pages
     * outlive this fragment's view.
     */
    override val viewModel: YourRaftsViewModel by sharedViewModel()

    /**
     * Created with the fragment, but its callbacks only run on clicks after the view exists, when
     * requireContext and parentFragment are available.
     */
    private val adapter = YourRaftsAllAdapter(
        updateCommunityRaft = { raft, post ->
            trackOnHomeUpdateStreamClicked(post)
            navigateToRaftFrontPage(raft)
        },
        chatRoomClickListener = { chatRoom ->
            trackOnHomeUpdateStreamClicked(chatRoom)
            navigateToRaftFrontPage(chatRoom.raft ?: return@YourRaftsAllAdapter)
        },
        raftClickListener = { raft ->
            trackOnHomeUpdateStreamClicked(raft)
            navigateToRaftFrontPage(raft)
        },
        searchClickListener = {
            navigateToSearchResults()
        },
        joinRaftListener = { raft ->
            trackHomeDiscoveryContentClicked(raft)
            joinRaft(raft.pk)
        },
        requestToJoinRaftListener = { raftPk, adapterPosition ->
            requestJoinRaft(raftPk, adapterPosition)
        },
        joinMoreRaftClickListener = {},
        createNewRaftListener = { raft ->
            navigateToRaftFrontPage(raft)
        },
        showMoreRaftsListener = {
            onShowMore()
        }
    )

    protected override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    protected override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container.
        binding = FragmentYourRaftAllBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // registered again when it is recreated.
        viewModel.yourRaftsState.observe(viewLifecycleOwner) {
            handleHomeState(it)
        }
        viewModel.fetchStream()
        observeLoadingState()
        setupUi()
        // The loader is hidden only in onStreamFetched, so it stays visible until the first page
        // arrives; next-page results do not touch it.
        binding.loadingAllView.visibility = View.VISIBLE
    }

    private fun setupUi() {
        binding.recyclerView.adapter = adapter
    }

    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner) {
            // The host must be MainActivity or the cast throws; any other LoadingState value has
            // no effect.
            when (it) {
                is LoadingState.Loading -> (requireActivity() as MainActivity).showBaseLoading()
                is LoadingState.OnIdle -> (requireActivity() as MainActivity).hideBaseLoading()
            }
        }
    }

    private fun handleHomeState(yourRaftsState: YourRaftsState) {
        when (yourRaftsState) {
            is YourRaftsState.OnYourRaftsAllFetched -> onStreamFetched(
                yourRaftsState.streamEntries,
                yourRaftsState.hasNextPage
            )
            is YourRaftsState.OnYourRaftsAllNextPageFetched -> onStreamNextPageFetched(
                yourRaftsState.streamEntries,
                yourRaftsState.hasNextPage
            )
            is YourRaftsState.OnDiscoveryFetched -> onDiscoveryFetched(yourRaftsState.rafts)
            is YourRaftsState.OnJoinRaft -> onJoinRaft(yourRaftsState.raft)
            is YourRaftsState.OnRequestToJoinRaft -> onRequestToJoinRaft(yourRaftsState.raftRequest, yourRaftsState.adapterPosition)
        }
    }

    private fun onRequestToJoinRaft(raftRequest: RaftRequest, adapterPosition: Int) {
        // Updates the row at the position captured when the request was started, which the view
        // model passes back in the state.
        adapter.updateItem(adapterPosition, raftRequest.pk)
    }

    private fun onJoinRaft(raft: Raft) {
        // If the parent is not a HomeFragment, the join is still tracked but no navigation
        // happens.
        Analytics.with(requireContext()).track(
            event = TrackRafts.onRaftJoined(profile, raft)
        )
        (parentFragment as? HomeFragment)?.navigateToRaftFragment(raft)
    }

    private fun onDiscoveryFetched(rafts: List<Raft>) {
        // Adds the discovery rafts under a header row whose text comes from a string resource.
        adapter.addDiscovery(
            rafts,
            DiscoveryMoreRaftsToJoin(getString(R.string.your_rafts_more_rafts_to_join))
        )
    }

    private fun onStreamFetched(
        streamEntries: List<StreamEntry>,
        hasNextPage: Boolean
    ) {
        binding.loadingAllView.visibility = View.GONE
        // Replaces the whole list, unlike onStreamNextPageFetched, which appends.
        adapter.updateList(streamEntries)
        setShowMore(hasNextPage)
        // Runs after setShowMore on every page, so the join-more or discovery step repeats for
        // each page fetched.
        setupForStreamListCompleted()
    }

    private fun onStreamNextPageFetched(
        streamEntries: List<StreamEntry>,
        hasNextPage: Boolean
    ) {
        adapter.addEntriesToList(streamEntries)
        setShowMore(hasNextPage)
        setupForStreamListCompleted()
    }

    private fun setupForStreamListCompleted() {
        // A null count counts as 0. With a count of 2, discovery rafts are fetched; with 3 or
        // more, the join-more row is added.
        if ((profile.raftsFollowingCount ?: 0) >= MIN_RAFTS_FOLLOWING_COUNT) {
            adapter.addJoinMore()
        } else {
            viewModel.fetchDiscovery()
        }
    }

    private fun setShowMore(hasNextPage: Boolean) {
        // Both branches run on every page result, so the row always matches the latest page's
        // hasNextPage.
        if (hasNextPage) {
            adapter.addShowMoreRafts()
        } else {
            adapter.removeShowMoreRafts()
        }
    }

    private fun requestJoinRaft(raftPk: Int, adapterPosition: Int) {
        viewModel.requestToJoinRaft(raftPk, "", adapterPosition)
    }

    private fun joinRaft(pk: Int) {
        viewModel.joinRaft(pk)
    }

    private fun navigateToSearchResults() {
        (parentFragment as? HomeFragment?)?.navigateToSearchResultsFragment(true)
    }

    private fun navigateToRaftFrontPage(raft: Raft) {
        (parentFragment as? HomeFragment?)?.navigateToRaftFrontPageFragment(raft, false)
    }

    private fun trackHomeDiscoveryContentClicked(raft: Raft) {
        Analytics.with(activity).track(
            event = TrackHome.onHomeDiscoveryContentClicked(
                profile,
                raft
            )
        )
    }

    /**
     * Three overloads cover the adapter's post, raft and chat room callbacks; for a post, the raft
     * comes from post.raft.
     */
    private fun trackOnHomeUpdateStreamClicked(post: Post) {
        Analytics.with(requireContext()).track(
            event = TrackHome.onHomeUpdateStreamClicked(
                profile,
                post.raft,
                post = post
            )
        )
    }

    private fun trackOnHomeUpdateStreamClicked(raft: Raft) {
        Analytics.with(requireContext()).track(
            event = TrackHome.onHomeUpdateStreamClicked(
                profile,
                raft
            )
        )
    }

    private fun trackOnHomeUpdateStreamClicked(chatRoom: Room) {
        Analytics.with(requireContext()).track(
            event = TrackHome.onHomeUpdateStreamClicked(
                profile,
                chatRoom.raft,
                chatRoom
            )
        )
    }

    /**
     * The next page arrives later as OnYourRaftsAllNextPageFetched and is appended to the list.
     */
    private fun onShowMore() {
        viewModel.fetchStreamNextPage()
    }
}
