/*
 * Shows a paged, searchable list of profiles split into a following tab and a followers tab,
 * driven by a view model shared with the host activity. Initial load, tab switches, searches and
 * scroll paging each call getProfiles with the current tab's key; the first three reset the page
 * first. Results come back through allFriendsLiveData as either a fresh list or a next page. Each
 * result handler updates the adapter, re-attaches the endless scroll listener only when more pages
 * exist, and then sets the view model idle. Follow and unfollow taps log an analytics event before
 * calling the view model, and profile taps are posted on the event bus.
 */
package com.dorralia.raftr.allFriends

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentAllFriendsBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class AllFriendsFragment : BaseFragment() {

    /**
     * PK and INITIAL_TAB are argument keys. FOLLOWING and FOLLOWERS are the list keys passed to
     * getProfiles, with tab 0 mapped to FOLLOWING and tab 1 to FOLLOWERS everywhere below.
     */
    companion object {
        const val PK = "pk"
        const val INITIAL_TAB = "FRIENDS_TAB"
        const val FOLLOWING = "following"
        const val FOLLOWERS = "followers"
    }

    lateinit var binding: FragmentAllFriendsBinding
    /**
     * Koin's sharedViewModel takes the instance from the host activity, so its state outlives this
     * fragment's view.
     */
    override val viewModel: AllFriendsViewModel by sharedViewModel()

    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    /**
     * Unfollow hands the view model only the pk. A user tap posts a ProfileClicked event with pk,
     * name and image URL, which is the event type navigateToProfileFragment takes.
     */
    private val adapter = AllFriendsAdapter(getProfile(),
        onFollowClick = this::onFollowUser,
        onUnFollowClick = { profile -> onUnFollowUser(profile.pk!!) },
        onUserClick = {
            BusProvider.getInstance().post(
                ProfileClicked(it.pk, it.name, it.profileImage.url)
            )
        }
    )

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (getSharedPreferences().ownProfile.activeCommunity != null) {
                // The view model is initialised only when an active community exists. PK is read
                // as a string and parsed, and 0 is passed when it is absent.
                viewModel.init(it.getString(PK)?.toInt() ?: 0, getSharedPreferences().ownProfile.activeCommunity.pk!!)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAllFriendsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Falls back to FOLLOWING when there are no arguments or the key is missing.
        val selectedTab: String = arguments?.getString(INITIAL_TAB, FOLLOWING) ?: FOLLOWING

        setupUI(selectedTab)
        observeState()

        // Resetting first makes this request load the first page.
        viewModel.resetPage()
        viewModel.getProfiles(selectedTab)
    }

    private fun setupUI(selectedTab: String) {
        setTheme(binding)
        binding.backButton.setOnClickListener {
            findNavController().navigateUp()
        }
        // Any value other than FOLLOWING selects tab 1. The tab is selected before the listener
        // below is added, so this selection does not start a second load.
        binding.tabLayout.selectTab( binding.tabLayout.getTabAt(if (selectedTab != FOLLOWING) 1 else 0) )
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Reload the list from the first page for the newly selected tab
            override fun onTabSelected(tab: TabLayout.Tab?) {
                viewModel.resetPage()
                when (tab?.position) {
                    0 -> viewModel.getProfiles(FOLLOWING)
                    1 -> viewModel.getProfiles(FOLLOWERS)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        binding.profilesRecycler.adapter = adapter

        // The listener is created but not attached here. The result handlers attach it only when
        // the view model reports another page.
        scrollListener = object : EndlessRecyclerViewScrollListener(binding.profilesRecycler.layoutManager) {
            // Fetch the next page for the currently selected tab
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                when (binding.tabLayout.selectedTabPosition) {
                    0 -> viewModel.getProfiles(FOLLOWING)
                    1 -> viewModel.getProfiles(FOLLOWERS)
                }
            }
        }
        binding.search.setSearchCallback {
            searchFriends(it)
        }
    }

    /**
     * A search restarts paging from the first page and passes the query text. Tab switches and
     * onLoadMore call getProfiles without one.
     */
    private fun searchFriends(search: String?) {
        viewModel.resetPage()
        when (binding.tabLayout.selectedTabPosition) {
            0 -> viewModel.getProfiles(FOLLOWING, search)
            1 -> viewModel.getProfiles(FOLLOWERS, search)
        }
    }

    private fun observeState() {
        viewModel.allFriendsLiveData.observe(viewLifecycleOwner) {
            when (it) {
                is AllFriendsStates.OnFetchProfilesList -> onFetchProfilesList(it.profiles, it.hasNext)
                is AllFriendsStates.OnFetchNextProfilesList -> onFetchNextProfilesList(it.profiles, it.hasNext)
                is AllFriendsStates.OnIdle -> {}
            }
        }
    }

    private fun onFetchProfilesList(profiles: List<Profile>, hasNext: Boolean) {
        binding.profilesRecycler.apply {
            // Removing before the optional re-add keeps the listener registered at most once. When
            // hasNext is false it stays off until a later result re-attaches it.
            removeOnScrollListener(scrollListener)
            // Passes true for this first-page result; onFetchNextProfilesList passes false.
            this@AllFriendsFragment.adapter.updateList(profiles, true)
            if (hasNext) addOnScrollListener(scrollListener)
        }
        // Moves the view model back to idle once the list has been applied.
        viewModel.setIdle()
    }

    private fun onFetchNextProfilesList(profiles: List<Profile>, hasNext: Boolean) {
        binding.profilesRecycler.apply {
            removeOnScrollListener(scrollListener)
            this@AllFriendsFragment.adapter.updateList(profiles, false)
            if (hasNext) addOnScrollListener(scrollListener)
        }
        viewModel.setIdle()
    }

    private fun onFollowUser(profileToFollow: Profile) {
        val ownProfile = this.getSharedPreferences().ownProfile
        // The source screen is recorded as "All Friends", with the followed profile's analytics id
        // as the target.
        val properties = Track.createProfileFollowedTrack(
            ownProfile.activeCommunity.demographic.name,
            ownProfile.activeCommunity.name,
            ownProfile.analyticsId,
            null,
            "All Friends",
            profileToFollow.analyticsId
        )
        Analytics.with(requireContext()).track(properties)
        viewModel.followUser(profileToFollow.pk!!)
    }
    private fun onUnFollowUser(pk: Int) {
        val ownProfile = this.getSharedPreferences().ownProfile
        val properties = Track.createProfileUnFollowedTrack(
            ownProfile.activeCommunity.demographic.name,
            ownProfile.activeCommunity.name,
            ownProfile.analyticsId,
            null)
        Analytics.with(requireContext()).track(properties)
        viewModel.unFollowUser(pk)
    }

    fun navigateToProfileFragment(event: ProfileClicked) {
        // The event's pk is converted to Int and compared with the signed-in profile's pk. A match
        // opens the user's own profile screen with an empty bundle.
        val isMe = event.pk.toInt() == this.getSharedPreferences().ownProfile.pk
        if (isMe) {
            val myProfileArgs = Bundle()
            findNavController().navigate(R.id.action_allFriendsFragment_to_myProfileFragment, myProfileArgs)
        }
        else {
            val profile = Profile(event.name, event.imageUrl, event.pk.toInt())
            // Only a positive pk navigates. For example, an event with pk 0 does nothing.
            // Otherwise the target's pk and the viewer's active community pk are passed as user_pk
            // and home_community_pk.
            if (profile.pk != null && profile.pk!! > 0) {
                val userProfileArgs = Bundle()
                userProfileArgs.putInt("user_pk", profile.pk!!)
                userProfileArgs.putInt("home_community_pk", this.getSharedPreferences().ownProfile.activeCommunity.pk!!)
                findNavController().navigate(R.id.action_allFriendsFragment_to_userProfileFragment, userProfileArgs)
            }
        }
    }
}
