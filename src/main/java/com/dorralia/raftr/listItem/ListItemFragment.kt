/*
 * Shows the detail screen for one list item. When arguments carry the full item, it hands them to
 * the presenter. When only an item or task ID is given, it asks the shared view model to fetch the
 * item. setPresenterInstance builds the presenter from binding, so onCreateViewEvent must run
 * before it. onViewCreated dereferences presenter with !!, so the presenter must already exist by
 * then. The remaining methods put arguments in a Bundle and navigate to other screens.
 */
package com.dorralia.raftr.listItem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.posts.TrackPosts
import com.dorralia.raftr.api.entities.ContentList
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentListItemBinding
import com.dorralia.raftr.events.ProfileClicked
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ListItemFragment : BaseFragment() {

  private var presenter: ListItemPresenter? = null
  private lateinit var binding: FragmentListItemBinding
  /**
   * Koin's sharedViewModel is scoped to the host activity, so a post set on it by another screen
   * is visible here.
   */
  override val viewModel: ListItemViewModel by sharedViewModel()

  override fun onCreateViewEvent(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    binding = FragmentListItemBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // These keys are read as literals and are not written by newInstance.
    val itemId = requireArguments().getString("item_id")
    val taskId = requireArguments().getString("task_id")

    //If taskID and itemId are both null, it means we are coming with an existing item.
    if (taskId == null && itemId == null) {
      val postId = requireArguments().getString("post_id")
      // The ITEM argument is required on this path, because the cast to non-null ListItem throws
      // when it is absent.
      val item = requireArguments().getSerializable(ITEM) as ListItem
      val places = requireArguments().getSerializable(PLACES) as ArrayList<ListItem>?
      val isAddUserView = requireArguments().getBoolean(ADD_USER)
      val isPostCreator = requireArguments().getBoolean(IS_CREATOR, false)
      // newInstance never sets "raft", CONTENT_LIST or IS_CREATOR, so on that route these read as
      // null, null and false.
      val raft = requireArguments().getSerializable("raft") as Raft?
      val contentList = requireArguments().getSerializable(CONTENT_LIST) as ContentList?
      val post = viewModel.post

      // The post comes from the shared view model, not from the "post" argument.
      presenter!!.initialize(
          postId, item, places, isAddUserView, isPostCreator, raft, contentList, post)
    } else {
      // We only have an ID, so make an API call to fetch.
      viewModel.fetchListItem(itemId!!)
    }

    // Runs on both the full-argument and the fetch path.
    trackListItemDetailOpened()
  }

  override fun setPresenterInstance(): BaseFragmentPresenter {
    val model = ListItemModel()
    val view = ListItemView(this, mRootView, binding)
    // The trailing lambda lets the presenter report a completed task back to this fragment for
    // analytics.
    presenter = ListItemPresenter(model, view, activityPresenter) { trackListItemCompleted() }
    presenter!!.setSharedPreferences(sharedPreferences)
    return presenter!!
  }

  fun navigateToListLocationsMapFragment(
      items: ArrayList<ListItem>,
      latitude: Double?,
      longitude: Double?
  ) {
    // Coordinates are added only when both are present, so the map screen finds no coordinate keys
    // otherwise.
    val bundle =
        Bundle().apply {
          putSerializable("items", items)
          if (latitude != null && longitude != null) {
            putDouble("latitude", latitude)
            putDouble("longitude", longitude)
          }
        }
    findNavController().navigate(R.id.action_listItemFragment_to_listLocationsMapFragment, bundle)
  }

  fun navigateToRaftFrontPage(pk: Int) {
    val bundle = bundleOf("raft_pk" to pk)
    findNavController().navigate(R.id.action_listItemFragment_to_raftFrontPageFragment, bundle)
  }

  fun navigateToTaskMembersFragmentKt(itemPk: Int, raft: Raft?) {
    val bundle =
        Bundle().apply {
          // The item pk travels as a String under "item_pk".
          putString("item_pk", itemPk.toString())
          putSerializable("raft", raft)
        }

    findNavController().navigate(R.id.action_listItemFragment_to_taskMembersFragment, bundle)
  }

  fun navigateToProfileFragment(event: ProfileClicked) {
    val bundle: Bundle =
        Bundle().apply {
          // event.pk is narrowed with toInt(). The home community is taken from the user's own
          // stored profile.
          putInt("user_pk", event.pk.toInt())
          putInt("home_community_pk", sharedPreferences.ownProfile.activeCommunity.pk)
        }
    findNavController().navigate(R.id.action_listItemFragment_to_userProfileFragment, bundle)
  }

  private fun trackListItemCompleted() {
    Analytics.with(requireContext())
        .track(TrackPosts.onListTaskCompleted(profile, viewModel.post))
  }

  private fun trackListItemDetailOpened() {
    Analytics.with(requireContext())
        .track(TrackPosts.onListItemDetailOpened(profile, viewModel.post))
  }

  companion object {

    const val ITEM = "item"
    const val PLACES = "places"
    const val ADD_USER = "add_user"
    const val IS_CREATOR = "is_creator"
    const val CONTENT_LIST = "content_list"

    @JvmStatic
    fun newInstance(
        postId: String?,
        item: ListItem?,
        places: List<ListItem>?,
        isAddUserView: Boolean,
        createNewItem: Boolean,
        post: Post?
    ): ListItemFragment {
      // Writes the arguments that the existing-item path of onViewCreated reads back.
      val args = Bundle()
      args.putSerializable(ITEM, item)
      args.putString("post_id", postId)
      args.putSerializable("post", post)
      // places must be an ArrayList or null for this cast to succeed.
      args.putSerializable(PLACES, places as ArrayList<ListItem>?)
      args.putBoolean(ADD_USER, isAddUserView)
      args.putBoolean("create_new_item", createNewItem)
      val fragment = ListItemFragment()
      fragment.arguments = args
      return fragment
    }
  }

  /**
   * Passes the room's pk, its name and the isRoom flag to the chat destination.
   */
  fun navigateToGroupChatFragment(roomPk: Int, roomName: String, isRoom: Boolean) {
    val bundle = Bundle()

    bundle.apply {
      putInt("room_pk", roomPk)
      putString("room_name", roomName)
      putBoolean("room", isRoom)
    }

    findNavController().navigate(R.id.action_listItemFragment_to_raftChannelFragment, bundle)
  }
}
