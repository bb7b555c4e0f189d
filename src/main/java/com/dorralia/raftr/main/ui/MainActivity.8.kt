package com.dorralia.raftr.main.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.ChooseChannelActivity
import com.dorralia.raftr.adapters.CheckableBigTopicAdapter
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.channel.ui.RaftChannelFragment
import com.dorralia.raftr.common.extensions.getCurrentFragment
import com.dorralia.raftr.databinding.ActivityMainBinding
import com.dorralia.raftr.events.RoomClickedEvent
import com.dorralia.raftr.events.channelevents.ShareChannelEventClicked
import com.dorralia.raftr.events.exploretopics.OnExploreTopicClicked
import com.dorralia.raftr.events.home.CreateMessageEvent
import com.dorralia.raftr.events.home.NavigateBackEvent
import com.dorralia.raftr.events.home.NavigationCreateClickedEvent
import com.dorralia.raftr.events.home.StartChannelInfoEvent
import com.dorralia.raftr.events.messages.RoomFailedEvent
import com.dorralia.raftr.events.messages.RoomReceivedEvent
import com.dorralia.raftr.events.newpost.DialogCreateAttachmentForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreateCameraForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreateEventForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreateGifForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreateMediaForRoomEvent
import com.dorralia.raftr.events.newpost.DialogCreatePollForRoomEvent
import com.dorralia.raftr.events.posts.TopicsClickedEvent
import com.dorralia.raftr.events.privategroups.NavigateChatWithGroup
import com.dorralia.raftr.events.upcomingevents.OpenEventsFeedEvent
import com.dorralia.raftr.events.userprofile.EditProfileEvent
import com.dorralia.raftr.events.userprofile.OpenProfileFieldEditEvent
import com.dorralia.raftr.fragments.CreateMessageFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.globalCreate.GlobalCreateBottomSheetDialog
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.StatusChoices
import com.dorralia.raftr.utils.ThemeUtils

// Excerpt of MainActivity: this part holds the topic filter dialog and the event
// handlers that route incoming events to the current fragment or the bottom navigation.
// Members declared in other parts and used here:
//   protected fun getViewModel(): MainViewModel
//   fun hideBaseLoading()
//   class Companion
class MainActivity : BaseActivityKt() {

    lateinit var binding: ActivityMainBinding

    private var globalCreateBottomSheetDialog: GlobalCreateBottomSheetDialog? = null

    lateinit var navHostFragment: NavHostFragment
    private lateinit var shareEventActivityResult: ActivityResultLauncher<Intent>

    /**
     * Builds a one-off bottom sheet each time it is called. Filtering runs through the fragment
     * that is current when Done is pressed, not the one current when the sheet opened.
     */
    private fun showTopicsToFilterDialog(event: TopicsClickedEvent) {
        val topicsBottomSheetDialog = BottomSheetDialog(this)
        // Inflated with no parent because the bottom sheet becomes the parent in setContentView
        // below.
        val view = layoutInflater.inflate(R.layout.fragment_filter_topics_bottom_sheet, null)
        val recyclerView = view.findViewById<RecyclerView>(R.id.fragment_filter_topics_recycler)
        val doneButton = view.findViewById<TextView>(R.id.done_button)
        val closeButton = view.findViewById<View>(R.id.close_button)

        val topicAdapter = CheckableBigTopicAdapter(this, event.topics, TopicCheckedChangeAction(doneButton))
        recyclerView.adapter = topicAdapter

        // The done button starts disabled and dimmed until a topic is checked
        ThemeUtils.setTextColor(doneButton, ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor()))
        doneButton.isEnabled = false

        doneButton.setOnClickListener {
            // The action gets the adapter and the dialog, so it can read the checked topics at
            // click time.
            navHostFragment.getCurrentFragment(
                FilterTopicsFragmentAction(event, this, topicAdapter, topicsBottomSheetDialog)
            )
        }
        closeButton.setOnClickListener {
            topicsBottomSheetDialog.dismiss()
        }

        topicsBottomSheetDialog.setContentView(view)
        topicsBottomSheetDialog.show()
    }

    @Subscribe
    fun onShareOnChannelClicked(event: ShareChannelEventClicked) {
        // Both the post key and the whole post go to ChooseChannelActivity. The launcher must
        // already be assigned, or this lateinit read throws.
        val intent = Intent(this, ChooseChannelActivity::class.java)
        intent.putExtra("post_pk", event.post.pk)
        intent.putExtra("post", event.post)
        shareEventActivityResult.launch(intent)
    }

    @Subscribe
    fun onCreateMessage(event: CreateMessageEvent) {
        navHostFragment.getCurrentFragment(OnCreateMessageFragmentAction)
    }

    @Subscribe
    fun onCreateEventForRoom(event: DialogCreateEventForRoomEvent) {
        // Acts only while a RaftChannelFragment is current. Otherwise the event is dropped and no
        // wait overlay is shown. The five handlers below follow the same pattern.
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is RaftChannelFragment) {
                showWaitOverlay()

                // The chat fragment is opened before the create step, so the create screen is
                // reached from the chat. Swapping these calls would run the create step before the
                // chat is shown.
                currentFragment.navigateToChatFragment()

                currentFragment.navigateToCreateEvent()
            }
        }
    }

    @Subscribe
    fun onCreatePollForRoom(event: DialogCreatePollForRoomEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is RaftChannelFragment) {
                showWaitOverlay()

                currentFragment.navigateToChatFragment()

                currentFragment.navigateToCreatePoll()
            }
        }
    }

    @Subscribe
    fun onCreateMediaForRoom(event: DialogCreateMediaForRoomEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is RaftChannelFragment) {
                showWaitOverlay()

                currentFragment.navigateToChatFragment()

                currentFragment.navigateToSelectMedia()
            }
        }
    }

    @Subscribe
    fun onCreateCameraForRoom(event: DialogCreateCameraForRoomEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is RaftChannelFragment) {
                showWaitOverlay()

                currentFragment.navigateToChatFragment()

                currentFragment.navigateToTakePhoto()
            }
        }
    }

    @Subscribe
    fun onCreateGifForRoom(event: DialogCreateGifForRoomEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is RaftChannelFragment) {
                showWaitOverlay()

                currentFragment.navigateToChatFragment()

                currentFragment.navigateToCreateGif()
            }
        }
    }

    @Subscribe
    fun onCreateAttachmentForRoom(event: DialogCreateAttachmentForRoomEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is RaftChannelFragment) {
                showWaitOverlay()

                currentFragment.navigateToChatFragment()

                currentFragment.navigateToCreateAttachment()
            }
        }
    }

    @Subscribe
    fun onNavigationBack(event: NavigateBackEvent) {
        navHostFragment.getCurrentFragment(NavigationBackFragmentAction(event, this))
    }

    @Subscribe
    fun onRoomFailed(event: RoomFailedEvent) {
        // Clears the loading state before showing the error, so the snackbar is not left behind a
        // loading view.
        hideBaseLoading()

        showErrorSnackbar(getString(R.string.oops_default_message), null, 0)
    }

    @Subscribe
    fun onRoomSuccess(event: RoomReceivedEvent) {
        // Loading is hidden before the current fragment handles the received room.
        hideBaseLoading()

        navHostFragment.getCurrentFragment(RoomReceivedFragmentAction(event))
    }

    @Subscribe
    fun onEditMyProfile(event: EditProfileEvent) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is MyProfileFragment) {
                // The social networks are cleared only when the profile fragment is current, and
                // before the edit screen opens.
                getViewModel().clearSocialNetworks()
                currentFragment.navigateToEditProfileFragment()
            }
        }
    }

    @Subscribe
    fun onEditProfileField(event: OpenProfileFieldEditEvent) {
        navHostFragment.getCurrentFragment(ProfileFieldEditFragmentAction(event, this))
    }

    @Subscribe
    fun onOpenEventsFeed(event: OpenEventsFeedEvent) {
        // Setting selectedItemId makes BottomNavigationView select the tab as if it were tapped,
        // so tab switching stays in its item-selected handling.
        this.binding.bottomNavigationView.selectedItemId = R.id.eventsFragment
    }

    @Subscribe
    fun onNavigateToChatWithGroup(event: NavigateChatWithGroup) {
        navHostFragment.getCurrentFragment { currentFragment ->
            if (currentFragment is CreateMessageFragment) {
                hideBaseLoading()

                currentFragment.navigateToGroupChatFragment2(
                    event.room.pk.toInt(),
                    (event.room.name ?: "").ifEmpty {
                        EntityUtils.getGroupRoomName(event.room.memberPreview)
                    },
                    true,
                    event.media,
                    null,
                    event.room.myRank == StatusChoices.INVITEE
                )
            }
        }
    }

    /**
     * Reading binding before it is set throws UninitializedPropertyAccessException.
     */
    fun getBottomNavigationView(): BottomNavigationView {
        return this.binding.bottomNavigationView
    }

    @Subscribe
    fun onExploreTopicClicked(event: OnExploreTopicClicked) {
        this.binding.bottomNavigationView.selectedItemId = R.id.homeFragment
    }

    @Subscribe
    fun onNavigationCreateClicked(event: NavigationCreateClickedEvent) {
        // Each click replaces the stored dialog with a new instance built from the current
        // profile's communities and the event's context.
        globalCreateBottomSheetDialog = GlobalCreateBottomSheetDialog.newInstance(
            getProfile().communities,
            event.room,
            event.contextualFlag,
            event.contextualType,
            event.contextualBookmark,
            event.raft,
            event.resultFlag,
            event.createContext,
            event.orderFlag
        )

        // The tag passed is the new dialog's own tag, which is null before it has been added to a
        // FragmentManager, so the sheet is shown with a null tag.
        globalCreateBottomSheetDialog?.show(
            supportFragmentManager,
            globalCreateBottomSheetDialog?.tag
        )
    }

    @Subscribe
    fun onRoomClickedEvent(event: RoomClickedEvent) {
        // The chat id is sent as a string.
        getViewModel().getChatRoom(event.chatId.toString(), 0)
    }

    @Subscribe
    fun onStartChannelInfo(event: StartChannelInfoEvent) {
        navHostFragment.getCurrentFragment(StartChannelInfoFragmentAction(event))
    }

}
