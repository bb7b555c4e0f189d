/*
 * Hosts a search-results screen that reads its setup from fragment arguments and hands all list
 * work to SearchResultsPresenter, keeping only argument parsing, analytics and navigation itself.
 * Each newInstance factory writes a different mix of keys, and onViewCreated picks a presenter
 * initialize overload by the integer "filter" key: zero, or absent, means a text or raft search,
 * and nonzero means a profile-attribute filter. setPresenterInstance must run after the binding is
 * inflated, because the view wrapper is built from it. Presenter callbacks come back here to track
 * analytics, sync stored rafts or open other screens through the navigation graph.
 */
package com.dorralia.raftr.fragments

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.search.TrackSearch
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentSearchResultsBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.mvp.model.fragment.SearchResultsModel
import com.dorralia.raftr.mvp.presenter.fragment.SearchResultsPresenter
import com.dorralia.raftr.mvp.view.fragment.SearchResultsView
import com.dorralia.raftr.post.PostViewModel
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.SearchType
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class SearchResultsFragment : BaseFragment() {
    companion object {
        @JvmStatic
        fun newInstance(filterType: Int, filterPk: Int?, filterName: String?): SearchResultsFragment =
            SearchResultsFragment().apply {
                arguments = Bundle().apply {
                    putInt("filter", filterType)
                    // filterPk must be non-null here, since the !! throws before the bundle is
                    // finished.
                    putInt("filter_pk", filterPk!!)
                    putString("filter_name", filterName)
                    putString("mode", SearchType.USER.toString())
                }
            }

        @JvmStatic
        fun newInstance(filterType: Int, filterName: String?): SearchResultsFragment =
            SearchResultsFragment().apply {
                arguments = Bundle().apply {
                    putInt("filter", filterType)
                    putString("filter_name", filterName)
                    putString("mode", SearchType.USER.toString())
                }
            }

        /**
         * No "filter" key is written, so onViewCreated reads filter as 0 and takes the raft path;
         * for example newInstance(true) gives initialize("", "RAFT", true, null).
         */
        @JvmStatic
        fun newInstance(yourRafts: Boolean): SearchResultsFragment =
            SearchResultsFragment().apply {
                arguments = Bundle().apply {
                    putString("query", "")
                    putString("mode", SearchType.RAFT.toString())
                    putBoolean("your_rafts", yourRafts)
                }
            }

        @JvmStatic
        fun newInstance(topic: Topic?): SearchResultsFragment =
            SearchResultsFragment().apply {
                arguments = Bundle().apply {
                    putString("query", "")
                    putString("mode", SearchType.RAFT.toString())
                    putSerializable(TOPIC, topic)
                }
            }

        @JvmStatic
        fun newInstance(
            filter: Int,
            displayName: String?,
            latitude: Double,
            longitude: Double
        ): SearchResultsFragment =
            SearchResultsFragment().apply {
                arguments = Bundle().apply {
                    putInt("filter", filter)
                    putString("filter_name", displayName)
                    putDouble("lat", latitude)
                    putDouble("long", longitude)
                    putString("mode", SearchType.USER.toString())
                }
            }

        @JvmStatic
        fun newInstance(
            query: String?,
            mode: String?
        ): SearchResultsFragment =
            SearchResultsFragment().apply {
                arguments = Bundle().apply {
                    putString("query", query)
                    putString("mode", mode)
                }
            }

        /**
         * YOUR_RAFTS and TOPIC hold the same strings the factories and onViewCreated use as bundle
         * keys, so changing one breaks the lookup.
         */
        const val YOUR_RAFTS = "your_rafts"
        const val TOPIC = "topic"
        const val CONTENT_FILTER_TOPIC = "TOPIC"
        private const val CONTENT_FILTER_COMMUNITY = "COMMUNITY"
    }

    private var query: String? = null
    private var searchMode: String? = null
    /**
     * sharedViewModel scopes this PostViewModel to the host activity, so a post set here is seen
     * by other fragments in that activity.
     */
    override val viewModel by sharedViewModel<PostViewModel>()

    private lateinit var binding: FragmentSearchResultsBinding
    private var presenter: SearchResultsPresenter? = null

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSearchResultsBinding.inflate(
            inflater,
            container,
            false
        )
        return binding.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        val model = SearchResultsModel()
        // The lambda stores the post a row hands back into the activity-shared view model, where
        // other screens in the activity can read it.
        val view = SearchResultsView(this, binding) { post ->
            viewModel.post = post
        }
        // The lambdas route presenter events back to this fragment: the poll-vote, friend-referral
        // and topic-filter events go to the tracking methods, and raft list updates go to
        // onRaftsUpdated.
        presenter = SearchResultsPresenter(model,
            view,
            activityPresenter,
            { trackPollVoted() },
            { trackProfileFriendReferred() },
            { contentType ->
                trackTopicContentFiltered(contentType)
            },
            { rafts ->
                onRaftsUpdated(rafts)
            })
        presenter!!.setSharedPreferences(sharedPreferences)
        return presenter!!
    }

    private fun onRaftsUpdated(rafts: List<Raft>) {
        // Sync own profile SharedPreference
        sharedPreferences.ownProfile.myRafts = rafts
        // Assigning ownProfile to itself runs its setter again with the profile just changed, so
        // whatever that setter stores receives the new raft list.
        sharedPreferences.ownProfile = sharedPreferences.ownProfile
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // TextUtils.isEmpty is true for both null and "", so a value given earlier through
        // setQuery or setSearchMode wins over the argument.
        if (TextUtils.isEmpty(query)) {
            query = requireArguments().getString("query") ?: ""
        }

        if (TextUtils.isEmpty(searchMode)) {
            searchMode = requireArguments().getString("mode")
        }

        // None of the factories here write "community" or "not_member_only", so these filters
        // apply only when the arguments carry those keys.
        if (requireArguments().containsKey("community")) {
            presenter?.setCommunityFilter(
                requireArguments().getSerializableCompat(
                    "community",
                    Community::class.java
                )!!
            )
        }

        if (requireArguments().getBoolean("not_member_only", false)) {
            presenter?.setNotMemberOnlyFilter()
        }

        // The filter check decides which presenter overload runs; a filter that matches no branch
        // of the when below initializes nothing.
        if (requireArguments().getInt("filter", 0) == 0) {
            val yourRafts = requireArguments().getBoolean("your_rafts", false)
            val topic = requireArguments().getSerializableCompat(TOPIC, Topic::class.java)
            presenter!!.initialize(query, searchMode, yourRafts, topic)
        } else {

            val filter = requireArguments().getInt("filter", 0)
            when (filter) {
                // Job title and department filters need only the name, while company and industry
                // also need the stored primary key.
                SearchResultsModel.JOB_TITLE, SearchResultsModel.JOB_DEPARTMENT -> presenter!!.initialize(
                    filter,
                    requireArguments().getString("filter_name")
                )
                SearchResultsModel.COMPANY, SearchResultsModel.INDUSTRY -> presenter!!.initialize(
                    filter,
                    requireArguments().getInt("filter_pk"),
                    requireArguments().getString("filter_name")
                )
                // Location filters pass the coordinates saved by the latitude/longitude factory;
                // getDouble returns 0.0 if they are missing.
                SearchResultsModel.CURRENT_CITY_LOCATION, SearchResultsModel.HOMETOWN_LOCATION -> presenter!!.initialize(
                    filter,
                    requireArguments().getString("filter_name"),
                    requireArguments().getDouble("lat"),
                    requireArguments().getDouble("long")
                )
                SearchResultsModel.CLASS_YEAR -> presenter!!.initialize(requireArguments().getInt("filter_name"))
            }
        }

        // The page view is tracked after initialization, under the name returned by getPageName.
        trackPageViewed()
    }

    override fun getPageName(): String = "Search"

    /**
     * Only has effect when called before onViewCreated, which reads query once when it is still
     * empty.
     */
    fun setQuery(query: String?) {
        this.query = query
    }

    /**
     * Same timing rule as setQuery: the value must be set before the view is created to override
     * the "mode" argument.
     */
    fun setSearchMode(searchMode: String?) {
        this.searchMode = searchMode
    }

    private fun trackPollVoted() {
    }

    private fun trackProfileFriendReferred() {
        Analytics.with(requireContext())
            .track(TrackProfile.onProfileFriendReferred(profile))
    }

    /**
     * Each topic filter event is sent with the fixed TOPIC filter label plus the content type the
     * presenter reports.
     */
    private fun trackTopicContentFiltered(contentType: String) {
        Analytics.with(requireContext())
            .track(
                TrackSearch.onContentFiltered(
                    profile,
                    CONTENT_FILTER_TOPIC,
                    contentType
                )
            )
    }

    /**
     * Unlike navigateToRaftFrontPage, this fills every front-page option; showChat defaults to
     * false when callers omit it.
     */
    fun navigateToRaftFrontPageFragment(
        raftPk: Int,
        raftFeatureDefault: Int,
        showPosts: Boolean,
        showEvents: Boolean,
        notificationType: NotificationMatcher.Type,
        showChat: Boolean = false
    ) {
        val bundle = Bundle()
        bundle.putInt("raft_pk", raftPk)
        bundle.putInt("raft_feature", raftFeatureDefault)
        bundle.putBoolean("show_posts", showPosts)
        bundle.putBoolean("show_events", showEvents)
        bundle.putBoolean("show_chat", showChat)
        bundle.putSerializable("notification_type", notificationType)
        findNavController().navigate(
            R.id.action_searchResultsFragment_to_raftFrontPageFragment,
            bundle
        )
    }

    /**
     * Only raft_pk is sent, so the front page falls back to its own defaults for the other
     * options.
     */
    fun navigateToRaftFrontPage(pk: Int) {
        val bundle = Bundle()
        bundle.putInt("raft_pk", pk)
        findNavController().navigate(
            R.id.action_searchResultsFragment_to_raftFrontPageFragment,
            bundle
        )
    }

    fun navigateToRaftComposerFragment() {
        findNavController().navigate(R.id.action_searchResultsFragment_to_raftComposerFragment)
    }

    /**
     * The destination receives the post id as a string, taken as-is from the event here and built
     * from post.pk in the overloads below.
     */
    fun navigateToPostFragment(event: OpenPostDetailEvent) {
        val bundle = Bundle()
        bundle.putString("post_id", event.postId)
        findNavController().navigate(
            R.id.action_searchResultsFragment_to_isolatedViewFragment,
            bundle
        )
    }

    fun navigateToPostFragment(post: Post) {
        val bundle = Bundle()
        bundle.putString("post_id", post.pk.toString())
        findNavController().navigate(R.id.action_searchResultsFragment_to_isolatedViewFragment, bundle)
    }

    fun navigateToPostFragment(post: Post, addComment: Boolean) {
        val bundle = Bundle()
        bundle.putString("post_id", post.pk.toString())
        bundle.putBoolean("add_comment", addComment)
        findNavController().navigate(R.id.action_searchResultsFragment_to_isolatedViewFragment, bundle)
    }

    fun navigateToGroupChatFragment(roomPk: Int, roomName: String, isRoom: Boolean) {
        val bundle = Bundle()
        bundle.putInt("room_pk", roomPk)
        bundle.putString("room_name", roomName)
        bundle.putBoolean("room", isRoom)
        findNavController().navigate(
            R.id.action_searchResultsFragment_to_raftChannelFragment,
            bundle
        )
    }

    /**
     * Three cases: a default channel opens the raft front page with chat shown, a room tied to a
     * raft opens that raft's channel, and a room with no raft goes through the room-id overload
     * with its computed name.
     */
    fun navigateToGroupChatFragment(chatRoom: Room) {
        if (chatRoom.isDefaultChannel) {
            val bundle = Bundle()
            // A default channel must have a raft with a pk, otherwise these !! operators throw.
            bundle.putInt("raft_pk", chatRoom.raft!!.pk!!)
            bundle.putBoolean("show_chat", true)
            findNavController().navigate(
                R.id.action_searchResultsFragment_to_raftFrontPageFragment,
                bundle
            )
        } else if (chatRoom.raft != null) {
            val bundle = Bundle()
            // The room pk is narrowed with toInt because the bundle key takes an Int.
            bundle.putInt("room_pk", chatRoom.pk.toInt())
            bundle.putString("room_name", chatRoom.name)
            bundle.putString("raft_name", chatRoom.raft!!.name)
            findNavController().navigate(
                R.id.action_searchResultsFragment_to_raftChannelFragment,
                bundle
            )
        } else {
            navigateToGroupChatFragment(
                chatRoom.pk.toInt(),
                ChatUtils.getChatRoomName(chatRoom), true
            )
        }
    }

    /**
     * Comparison is by string, so the event pk must match the text form of the stored profile pk
     * exactly to open the user's own profile.
     */
    fun navigateToProfileFragment(event: ProfileClicked) {
        if (event.pk == sharedPreferences.ownProfile.pk.toString()) {
            val bundle = Bundle()
            findNavController().navigate(
                R.id.action_searchResultsFragment_to_myProfileFragment,
                bundle
            )
        } else {
            val bundle = Bundle()
            // Integer.parseInt throws NumberFormatException if the event pk is not numeric.
            val profile = Profile(
                event.name,
                event.imageUrl,
                Integer.parseInt(event.pk)
            )
            // A pk of 0 or below leaves the user on this screen, since nothing is navigated; for
            // example a pk of "0" does nothing.
            if (profile.pk != null && profile.pk!! > 0) {
                bundle.putInt("user_pk", profile.pk!!)
                // The viewer's active community pk is passed along so the profile screen knows the
                // caller's home community.
                bundle.putInt(
                    "home_community_pk",
                    sharedPreferences.ownProfile.activeCommunity.pk
                )
                findNavController().navigate(
                    R.id.action_searchResultsFragment_to_userProfileFragment,
                    bundle
                )
            }
        }
    }

    /**
     * The whole Room is passed as a Serializable, so the join screen reads it back from the bundle
     * under "room".
     */
    fun navigateToJoinRaftChannel(room: Room) {
        val bundle = Bundle()
        bundle.putSerializable("room", room)
        findNavController().navigate(
            R.id.action_searchResultsFragment_to_joinRaftChannelFragment,
            bundle
        )
    }

    /**
     * Uses the generated directions class rather than a raw bundle, opening the message composer
     * for all message types with an optional media Uri.
     */
    fun navigateToMessagesFragment(mediaUri: Uri?) {
        findNavController().navigate(
            SearchResultsFragmentDirections.actionSearchResultsFragmentToCreateMessageFragment(
                CreateMessageFragment.NewMessageType.ALL, mediaUri
            )
        )
    }
}
