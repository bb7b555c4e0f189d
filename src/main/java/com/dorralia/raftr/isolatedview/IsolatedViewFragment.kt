/*
 * The fragment asks the shared view model for the post, collects its states while started, and
 * puts the matching child fragment into its container. A post from another community first comes
 * back as a community, which is posted on the bus to switch the active community; the existing
 * note says the post is reloaded after that. Other screens call onPostUpdated to replace the shown
 * post and call the navigate methods to leave it, each of which builds the bundle its destination
 * reads.
 */
package com.dorralia.raftr.isolatedview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentIsolatedViewBinding
import com.dorralia.raftr.events.post.PostProfileClicked
import com.dorralia.raftr.events.userprofile.ChangeActiveCommunityEvent
import com.dorralia.raftr.main.ui.MainNavigationDirections
import com.dorralia.raftr.utils.NotificationMatcher
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * One post on its own, loaded from its "post_id" argument and shown by the screen of its kind:
 * event, poll, list or plain post. With an "item_id" or "task_id" it goes on to that list item.
 */
class IsolatedViewFragment : BaseFragment() {

    /**
     * Koin scopes this to the activity, so it outlives this fragment and is the same instance
     * other fragments of the activity get from sharedViewModel.
     */
    override val viewModel: IsolatedViewViewModel by sharedViewModel()

    private lateinit var binding: FragmentIsolatedViewBinding
    private var loadedPost: Post? = null
    /**
     * Set once the list item has been opened, so a later reload of the post does not open it
     * again.
     */
    private var listItemOpened = false

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentIsolatedViewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection runs only while the view is at least started and is cancelled when it
                // stops.
                viewModel.isolatedViewFlow.collect { state ->
                    when (state) {
                        is IsolatedViewState.OnPostReceived -> {
                            loadedPost = state.post
                            finishLoadingPost()
                        }
                        // The post belongs to another community: switching to it reloads the post
                        // through finishLoadingPost once the change succeeded.
                        is IsolatedViewState.OnCommunityReceived ->
                            bus.post(ChangeActiveCommunityEvent(state.community, profile.activeCommunity))
                    }
                }
            }
        }
        // After a recreation the restored child fragment is still in the container, so the post is
        // not fetched again.
        if (childFragmentManager.findFragmentById(R.id.isolated_view_container) == null) loadPost()
    }

    private fun loadPost() {
        arguments?.getString("post_id")?.let { viewModel.getPost(it) }
    }

    /** Shows the loaded post, or loads it again when there is none yet. */
    fun finishLoadingPost() {
        // With no post yet, this starts a fetch, whose OnPostReceived calls back here with
        // loadedPost set.
        val post = loadedPost ?: return loadPost()
        // A post that arrives after the fragment is detached must not reach childFragmentManager.
        if (!isAdded) return
        childFragmentManager.beginTransaction()
            .replace(R.id.isolated_view_container, postFragment(post))
            .commitAllowingStateLoss()
        openListItemIfRequested()
    }

    private fun postFragment(post: Post): Fragment {
        // The first match wins: a post with both an event and a poll gets the event screen.
        val fragment = when {
            post.event != null -> EventIsolatedViewFragment.newInstance(post)
            post.poll != null -> PollIsolatedViewFragment.newInstance(post)
            post.contentList != null -> ListIsolatedViewFragment.newInstance(post)
            else -> PostIsolatedViewFragment.newInstance(post)
        }
        // Without arguments, the child keeps the arguments its newInstance gave it.
        val args = arguments ?: return fragment
        (fragment.arguments ?: Bundle().also { fragment.arguments = it }).apply {
            putBoolean("auto_check_in", args.getBoolean("auto_check_in", false))
            putBoolean("auto_check_out", args.getBoolean("auto_check_out", false))
            putBoolean("add_comment", args.getBoolean("add_comment", false))
        }
        return fragment
    }

    /** A list item or task named in the arguments opens once, over its list. */
    private fun openListItemIfRequested() {
        val args = arguments ?: return
        // A notification without an item or task names it as "".
        val itemId = args.getString("item_id")?.ifEmpty { null }
        val taskId = args.getString("task_id")?.ifEmpty { null }
        if (listItemOpened || (itemId == null && taskId == null)) return
        listItemOpened = true
        findNavController().navigate(R.id.action_isolatedViewFragment_to_listItemFragment, Bundle().apply {
            putString("item_id", itemId)
            putString("task_id", taskId)
        })
    }

    fun onPostUpdated(post: Post) {
        // An update for a different post is ignored. A match also replaces the view model's post,
        // and then the child screen is rebuilt.
        if (loadedPost?.pk != post.pk) return
        loadedPost = post
        viewModel.post = post
        finishLoadingPost()
    }

    fun navigateToListLocationsMapFragment(items: ArrayList<ListItem>, latitude: Double?, longitude: Double?) {
        val bundle = Bundle().apply {
            putSerializable("items", items)
            // The coordinates go in only as a pair; if either is missing, the map gets the items
            // alone.
            if (latitude != null && longitude != null) {
                putDouble("latitude", latitude)
                putDouble("longitude", longitude)
            }
        }
        findNavController().navigate(R.id.listLocationsMapFragment, bundle)
    }

    fun navigateToAttendanceFragment() {
        val bundle = Bundle().apply {
            putSerializable("post", loadedPost)
            putSerializable("show_attended", false)
        }
        findNavController().navigate(R.id.action_isolatedViewFragment_to_attendanceFragment, bundle)
    }

    fun navigateToPostFragment(post: Post) {
        findNavController().navigate(MainNavigationDirections.actionGlobalPost(post.pk.toString(), false, false, null, null))
    }

    fun navigateToProfileFragment(event: PostProfileClicked) {
        // Tapping one's own profile opens my profile instead of the user profile screen.
        if (event.pk == profile.pk.toString()) {
            findNavController().navigate(R.id.myProfileFragment)
            return
        }
        val bundle = Bundle().apply {
            // The pk string is turned into an Int here, and the home community is the user's
            // active one.
            putInt("user_pk", event.pk.toInt())
            putInt("home_community_pk", profile.activeCommunity.pk)
        }
        findNavController().navigate(R.id.userProfileFragment, bundle)
    }

    fun navigateToGroupChatFragment(roomPk: Int, roomName: String, isRoom: Boolean) {
        val bundle = Bundle().apply {
            putInt("room_pk", roomPk)
            putString("room_name", roomName)
            putBoolean("room", isRoom)
        }
        findNavController().navigate(R.id.raftChannelFragment, bundle)
    }

    fun navigateToGroupChatFragment(room: Room) {
        // A room with a raft opens as a raft channel with the raft's name. Any other room opens
        // through the global group chat action with room set to false.
        val raft = room.raft
        if (raft != null) {
            val bundle = Bundle().apply {
                putInt("room_pk", room.pk.toInt())
                putString("room_name", room.name)
                putString("raft_name", raft.name)
            }
            findNavController().navigate(R.id.raftChannelFragment, bundle)
        } else {
            findNavController().navigate(MainNavigationDirections.actionGlobalGroupChat(room.pk.toInt(), room.name, false))
        }
    }

    fun navigateToRaftFrontPageFragment(
        raftPk: Int,
        raftFeatureDefault: Int,
        showPosts: Boolean,
        showEvents: Boolean,
        notificationType: NotificationMatcher.Type
    ) {
        val bundle = Bundle().apply {
            putInt("raft_pk", raftPk)
            putInt("raft_feature", raftFeatureDefault)
            putBoolean("show_posts", showPosts)
            putBoolean("show_events", showEvents)
            putSerializable("notification_type", notificationType)
        }
        findNavController().navigate(R.id.raftFrontPageFragment, bundle)
    }
}
