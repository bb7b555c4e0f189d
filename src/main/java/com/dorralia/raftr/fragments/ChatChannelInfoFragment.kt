/*
 * Shows the info screen of a chat channel (a Room) and routes from it to member, request, poll,
 * bookmark, event, file, ban, invite, composer and profile screens through the Navigation
 * component. The fragment builds a ChatChannelInfoPresenter in setPresenterInstance and keeps it
 * in presenter, which the later callbacks dereference with !!, so that method must run before
 * onViewCreated, onActivityResult or onRequestPermissionsResult. Activity results either reload
 * the room, refresh it by pk, or hand a chosen image Uri to the presenter. The three private
 * tracking methods are passed to the presenter as callbacks, so the presenter reports analytics
 * events through this fragment's Context.
 */
package com.dorralia.raftr.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentChatChannelInfoBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.home.StartCreateChannelEvent
import com.dorralia.raftr.mvp.model.fragment.ChatChannelInfoModel
import com.dorralia.raftr.mvp.presenter.fragment.ChatChannelInfoPresenter
import com.dorralia.raftr.mvp.view.fragment.ChatChannelInfoView

@Deprecated("")
class ChatChannelInfoFragment : BaseFragment() {
  companion object {
    /**
     * GALLERY_REQ and CAMERA_REQ are matched in onRequestPermissionsResult, while
     * TAKE_CHANNEL_PHOTO_REQ and PICK_CHANNEL_PHOTO_REQ are matched in onActivityResult.
     */
    const val GALLERY_REQ = 101
    const val CAMERA_REQ = 102
    const val TAKE_CHANNEL_PHOTO_REQ = 103
    const val PICK_CHANNEL_PHOTO_REQ = 104

    /**
     * Result code for a screen that sends back only a room_pk to refresh by; it is private, so
     * only this class names it.
     */
    private const val REFRESH = 5

    @JvmStatic
    fun newInstance(room: Room?, fromNav: Boolean): ChatChannelInfoFragment =
      ChatChannelInfoFragment().apply {
        arguments = Bundle().apply {
          // room may be null here, but onViewCreated casts the argument to a non-null Room, so a
          // null room throws there.
          putSerializable("room", room)
          putBoolean("from_navigation", fromNav)
        }
      }
  }

  private lateinit var binding: FragmentChatChannelInfoBinding
  private var presenter: ChatChannelInfoPresenter? = null

  /**
   * Path read in onActivityResult when a photo result carries no data Uri, so setCurrentPhotoPath
   * must have been called before that result arrives.
   */
  private var currentPhotoPath: String? = null

  fun setCurrentPhotoPath(currentPhotoPath: String?) {
    this.currentPhotoPath = currentPhotoPath
  }

  /**
   * No view model is used; screen state is held by the presenter.
   */
  override val viewModel: BaseViewModel? = null

  override fun onCreateViewEvent(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    binding = FragmentChatChannelInfoBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun setPresenterInstance(): BaseFragmentPresenter {
    val model = ChatChannelInfoModel()
    val view = ChatChannelInfoView(this, mRootView)
    presenter = ChatChannelInfoPresenter(
      model, view, activityPresenter,
      { trackOnChatGroupUnjoined(it) },
      { trackOnChatGroupShared(it) }
    ).also { it.setSharedPreferences(sharedPreferences) }
    return presenter!!
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val room: Room = requireArguments().getSerializable("room") as Room
    presenter!!.initialize(room, { trackOnChatGroupViewed(it) })
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only RESULT_OK results are handled; a cancelled result leaves the screen unchanged.
    if (resultCode == Activity.RESULT_OK) {
      // Request code 0 returns a full Room extra, so initialize runs again as on first display,
      // including the viewed tracking; data must be non-null here.
      if (requestCode == 0) {
        val room = data!!.getSerializableExtra("room") as Room
        presenter!!.initialize(room, { trackOnChatGroupViewed(it) })
      } else if (requestCode == REFRESH) {
        // REFRESH returns only the room pk, so the presenter reloads by pk instead of receiving a
        // Room.
        presenter!!.refresh(data!!.getStringExtra("room_pk"))
      } else if (requestCode == TAKE_CHANNEL_PHOTO_REQ || requestCode == PICK_CHANNEL_PHOTO_REQ) {
        var mediaUri: Uri?

        if (data == null || data.data == null) {//take photo
          mediaUri = Uri.parse(currentPhotoPath)
          presenter!!.setSelectedMedia(mediaUri)
        } else {
          mediaUri = data.data

          // An empty Uri is dropped and no media is set.
          if (mediaUri != null && !TextUtils.isEmpty(mediaUri.toString())) {
            presenter!!.setSelectedMedia(mediaUri)
          }
        }
      }
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<out String>, grantResults: IntArray
  ) {
    // If any permission was denied nothing happens; otherwise the presenter goes on to the gallery
    // or camera, and other request codes are ignored.
    if (allPermissionsGranted(grantResults)) {
      when (requestCode) {
        GALLERY_REQ -> presenter!!.openGallery()
        CAMERA_REQ -> presenter!!.startCamera()
      }
    }
  }

  /**
   * Each navigate method packs its arguments into a Bundle under fixed string keys and navigates
   * with an action id from this fragment, so it only works while the fragment is hosted by a
   * NavController whose graph has that action.
   */
  fun navigateToChatChannelMemberFragment(room: Room?, isAdmin: Boolean, fromNav: Boolean) {
    val bundle = Bundle()
    bundle.putSerializable("room", room)
    bundle.putBoolean("is_admin", isAdmin)
    bundle.putBoolean("from_navigation", fromNav)
    findNavController().navigate(
      R.id.action_chatChannelInfoFragment_to_channelMemberListFragment, bundle
    )
  }

  fun navigateToChannelRequestsFragment(roomPk: String?, mode: Int) {
    val bundle = Bundle()
    bundle.putString("room_pk", roomPk)
    bundle.putInt("mode", mode)
    findNavController().navigate(
      R.id.action_chatChannelInfoFragment_to_channelRequestsFragment, bundle
    )
  }

  fun navigateToChannelPollsFragment(roomPk: Long, roomImageUrl: String?, fromNav: Boolean) {
    val bundle = Bundle()
    bundle.putLong("room_pk", roomPk)
    bundle.putString("room_image_url", roomImageUrl)
    bundle.putBoolean("from_navigation", fromNav)
    findNavController().navigate(
      R.id.action_chatChannelInfoFragment_to_channelPollsFragment, bundle
    )
  }

  /**
   * Builds the same bundle and uses the same action as navigateToChannelPollsFragment.
   */
  fun navigateToChannelPollsFragment2(roomPk: Long, roomImageUrl: String?, fromNav: Boolean) {
    val bundle = Bundle()
    bundle.putLong("room_pk", roomPk)
    bundle.putString("room_image_url", roomImageUrl)
    bundle.putBoolean("from_navigation", fromNav)
    findNavController().navigate(
      R.id.action_chatChannelInfoFragment_to_channelPollsFragment, bundle
    )
  }

  fun navigateToBookMarksFragment(
    roomPk: String?,
    roomImageUrl: String?,
    isRoom: Boolean,
    fromNav: Boolean
  ) {
    val bundle = Bundle()
    bundle.putString("room_pk", roomPk)
    bundle.putString("room_image_url", roomImageUrl)
    // Here the room key holds the isRoom flag, not a serialized Room as in the other bundles.
    bundle.putBoolean("room", isRoom)
    bundle.putBoolean("from_navigation", fromNav)
    findNavController().navigate(
      R.id.action_chatChannelInfoFragment_to_bookmarksFragment, bundle
    )
  }

  fun navigateToChannelsEventFragment(roomPk: Long, roomImageUrl: String?, fromNav: Boolean) {
    val bundle = Bundle()
    bundle.putLong("room_pk", roomPk)
    bundle.putString("room_image_url", roomImageUrl)
    bundle.putBoolean("from_navigation", fromNav)
    findNavController().navigate(
      R.id.action_chatChannelInfoFragment_to_channelEventsFragment, bundle
    )
  }

  fun navigateToCreateChannelFragment(event: StartCreateChannelEvent) {
    val bundle = Bundle()
    // A non-null event.room takes precedence and raft is left out; otherwise raft is sent, even
    // when it is null too.
    if (event.room != null) {
      bundle.apply {
        putSerializable("room", event.room)
        putBoolean("from_navigation", true)
      }
    } else {
      bundle.apply {
        putSerializable("raft", event.raft)
        putBoolean("from_navigation", true)
      }
    }
    findNavController().navigate(
      R.id.action_chatChannelInfoFragment_to_channelComposerFragment,
      bundle
    )
  }

  fun navigateToBannedMembersFragment(
    raft: Raft?,
    room: Room?,
    banned: BannedMembersFragment.LimitType
  ) {
    val bundle = Bundle()
    bundle.putSerializable("raft", raft)
    bundle.putSerializable("room", room)
    bundle.putSerializable("type", banned)
    findNavController().navigate(
      R.id.action_chatChannelInfoFragment_to_bannedMembersFragment, bundle
    )
  }

  fun navigateToChannelFilesFragment(room: Room) {
    val bundle = Bundle()
    bundle.putSerializable("room", room)
    findNavController().navigate(
      R.id.action_chatChannelInfoFragment_to_channelFilesFragment, bundle
    )
  }

  fun navigateToInvitePeopleFragment(
    roomId: String?,
    roomName: String?,
    isInvite: Boolean,
    room: Room?,
  ) {
    val bundle = Bundle().apply {
      putInt("raft_pk", -1)
      putString("room_id", roomId)
      putString("room_name", roomName)
      putBoolean("is_invite", isInvite)
      putBoolean("from_navigation", true)
      putSerializable("room", room)
    }
    findNavController().navigate(
      R.id.action_chatChannelInfoFragment_to_invitePeopleFragment, bundle
    )
  }

  fun navigateToProfileFragment(event: ProfileClicked) {
    // Own profile is detected by comparing strings: own pk 42 becomes "42", matches event.pk "42",
    // and opens the my-profile screen with an empty bundle.
    if (event.pk == sharedPreferences.ownProfile.pk.toString()) {
      findNavController().navigate(
        R.id.action_chatChannelInfoFragment_to_myProfileFragment, Bundle()
      )
    } else {
      val bundle = Bundle().apply {
        // event.pk must be a numeric string here, because toInt throws on anything else.
        putInt("user_pk", event.pk.toInt())
        putInt("home_community_pk", sharedPreferences.ownProfile.activeCommunity.pk)
      }
      findNavController().navigate(
        R.id.action_chatChannelInfoFragment_to_userProfileFragment, bundle
      )
    }
  }

  fun onNavigationBack() {
    findNavController().navigateUp()
  }

  /**
   * The tracking methods call requireContext, so they must only run while the fragment is
   * attached.
   */
  private fun trackOnChatGroupViewed(room: Room) {
    Analytics.with(requireContext())
      .track(TrackChannels.onChatGroupViewed(profile, room))
  }

  private fun trackOnChatGroupUnjoined(room: Room) {
    Analytics.with(requireContext())
      .track(TrackChannels.onChatGroupUnJoined(profile, room))
  }

  private fun trackOnChatGroupShared(room: Room) {
    Analytics.with(requireContext())
      .track(TrackChannels.onChatGroupShared(profile, room))
  }
}
