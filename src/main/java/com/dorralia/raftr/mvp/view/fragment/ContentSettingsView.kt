/*
 * Builds the admin settings screen for one kind of raft content: posts, events, chat channels or
 * cross-posts. The constructor wires the toolbar, tints and click handlers. initView then fills
 * titles, radio state and switches from the Raft for the chosen SettingsType, and showChatChannels
 * fills the channel list. Option clicks leave as bus events, while channel delete, edit and switch
 * toggles go out through the constructor callbacks. The adapter field is shared: initView only
 * updates it once showChatChannels has created it.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.ChatChannelsAdminAdapter
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentContentSettingsBinding
import com.dorralia.raftr.events.contentsettings.AllowedClickedEvent
import com.dorralia.raftr.events.contentsettings.CreateNewChannelEvent
import com.dorralia.raftr.events.contentsettings.DeleteAllClickedEvent
import com.dorralia.raftr.events.contentsettings.NotAllowedClickedEvent
import com.dorralia.raftr.events.contentsettings.OnlyAdminClickedEvent
import com.dorralia.raftr.fragments.ContentSettingsFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.StatusChoices
import com.dorralia.raftr.utils.ThemeUtils

class ContentSettingsView(
    fragment: BaseFragment,
    rootView: View,
    private val binding: FragmentContentSettingsBinding,
    val callbackConfirmDeleteChannel: (Room) -> Unit,
    val callbackSwitchCreateChannels: (raftId: Int, leadersOnly: Boolean) -> Unit,
    val callbackSwitchRaftChat: (roomId: Long?, visible: Boolean) -> Unit,
    var callbackEditChatRoom: (Room) -> Unit,
) :
    BaseFragmentView(fragment, rootView) {

    /**
     * Null until the first showChatChannels call, then reused so later channel lists are appended.
     */
    private var adapter: ChatChannelsAdminAdapter? = null

    init {
        activity.setSupportActionBar(binding.toolbar)
        // Get a support ActionBar corresponding to this toolbar
        val ab = activity.supportActionBar!!
        ab.setDisplayShowTitleEnabled(false)

        binding.channelsList
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {})

        setCommunityTheme()

        // None of these handlers change the radio buttons; their checked state comes only from
        // setRadioButton and the raft's status.
        binding.allowedView.setOnClickListener { onAllowedClicked() }
        binding.onlyAdminView.setOnClickListener { onOnlyAdminClicked() }
        binding.notAllowedView.setOnClickListener { onNotAllowedClicked() }
        binding.deleteAllButton.setOnClickListener { onDeleteAllClicked() }
        binding.backButton.setOnClickListener { activity.onBackPressed() }
        binding.createNewChannelContainer.setOnClickListener { BusProvider.getInstance().post(CreateNewChannelEvent()) }
    }

    private fun setCommunityTheme() {
        ThemeUtils.setCompoundButtonTint(binding.allowedRadio, ColorHelper.primaryColor)
        ThemeUtils.setCompoundButtonTint(binding.onlyByAdminRadio, ColorHelper.primaryColor)
        ThemeUtils.setCompoundButtonTint(binding.notAllowedRadio, ColorHelper.primaryColor)
        ThemeUtils.setImageTintColor(binding.createNewChannelIcon, ColorHelper.primaryColor)
        ThemeUtils.setCompoundButtonTint(binding.raftChatSettingsSwitch, ColorHelper.primaryColor)
        ThemeUtils.setSwitchTint(binding.raftChatSettingsSwitch, ColorHelper.primaryColor)
        ThemeUtils.setSwitchTint(binding.channelSettingsSwitch, ColorHelper.primaryColor)
    }

    /**
     * settingsType picks which status field and strings are used. A null type leaves the sections
     * as laid out, but the curator rule and the adapter update still run.
     */
    fun initView(raft: Raft, settingsType: ContentSettingsFragment.SettingsType?) {

        // For curators the management section is hidden and the content section's top margin is
        // set to zero.
        if (raft.myRank == Raft.UserRank.CURATOR) {
            binding.manageSettingSection.visibility = View.GONE
            val layoutParams = binding.manageContentSection.layoutParams as LinearLayout.LayoutParams
            layoutParams.topMargin = 0
        }

        when (settingsType) {

            ContentSettingsFragment.SettingsType.Posts -> {
                setRadioButton(raft.postsAllowedStatus)
                binding.settingsTitle.setText(R.string.posts)
                binding.creationSettingsTitle.setText(R.string.creating_posts)
                binding.deleteSettingsTitle.setText(R.string.posts)
                binding.deleteAllButton.setText(R.string.delete_all_posts)
            }

            ContentSettingsFragment.SettingsType.Events -> {
                setRadioButton(raft.eventsAllowedStatus)
                binding.settingsTitle.setText(R.string.events)
                binding.creationSettingsTitle.setText(R.string.creating_events)
                binding.deleteSettingsTitle.setText(R.string.events)
                binding.deleteAllButton.setText(R.string.delete_all_events)
            }

            ContentSettingsFragment.SettingsType.ChatChannels -> {
                setRadioButton(raft.chatChannelsAllowedStatus)
                binding.settingsTitle.setText(R.string.chat_and_channels)

                // RaftChat settings visibility
                if (raft.defaultChatRoom != null
                    && (raft.defaultChatRoom.myRank == StatusChoices.LEADER
                            || raft.defaultChatRoom.myRank == StatusChoices.CO_LEADER)
                ) {
                    // Set up only when the default room exists and the user is its leader or
                    // co-leader. The switch is set before its listener is attached, so this first
                    // setup does not call callbackSwitchRaftChat.
                    setUpRaftChatVisibility(!raft.defaultChatRoom.disabled)
                    binding.raftChatSettingsSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                        setUpRaftChatVisibility(isChecked)
                        // The second argument is the inverse of the switch: checking it passes
                        // false, unchecking passes true.
                        callbackSwitchRaftChat(raft.defaultChatRoom.pk, !isChecked)
                    }
                }

                // "New Channel" button visibility
                setUpCreateChannelsVisibility(raft.chatChannelsAllowedStatus != null)

                // "Channel Creation" switch listener
                binding.channelSettingsSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    callbackSwitchCreateChannels(
                        raft.pk, isChecked
                    )
                }

                // For chat channels the delete-all button and the "allowed" option are hidden and
                // the channel list is shown instead.
                binding.creationSettingsTitle.setText(R.string.settings)
                binding.deleteSettingsTitle.setText(R.string.channels_you_manage)
                binding.deleteAllButton.visibility = View.GONE
                binding.channelsList.visibility = View.VISIBLE
                binding.allowedView.visibility = View.GONE
            }

            ContentSettingsFragment.SettingsType.CrossPosts -> {
                setRadioButton(raft.crossPostsAllowedStatus)
                binding.settingsTitle.setText(R.string.cross_posts)
                binding.creationSettingsTitle.setText(R.string.cross_posting_content)
                binding.deleteSettingsTitle.setText(R.string.cross_posted)
                binding.deleteAllButton.setText(R.string.delete_all_cross_posted)
            }

            null -> Unit
        }

        // A non-null chat channels status means channels may be created. If the adapter does not
        // exist yet, showChatChannels passes allowCreate itself.
        adapter?.setAllowCreate(raft.chatChannelsAllowedStatus != null)
    }

    /**
     * Exactly one radio ends up checked: null checks not-allowed, Raft.ALLOWED checks allowed, and
     * any other non-null value checks only-by-admin.
     */
    private fun setRadioButton(allowedStatus: Int?) {
        if (allowedStatus == null) {
            binding.allowedRadio.isChecked = false
            binding.onlyByAdminRadio.isChecked = false
            binding.notAllowedRadio.isChecked = true
        } else {
            if (allowedStatus == Raft.ALLOWED) {
                binding.allowedRadio.isChecked = true
                binding.onlyByAdminRadio.isChecked = false
            } else {
                binding.allowedRadio.isChecked = false
                binding.onlyByAdminRadio.isChecked = true
            }
            binding.notAllowedRadio.isChecked = false
        }
    }

    /**
     * The container is always made visible; the flag only picks the description and the switch
     * state. Setting isChecked to its current value does not fire the listener, so calling this
     * from that listener does not loop.
     */
    private fun setUpRaftChatVisibility(visible: Boolean) {
        binding.raftChatSettingsContainer.visibility = View.VISIBLE
        binding.raftChatDescription.setText(
            if (visible)
                R.string.all_access_chat
            else
                R.string.chat_disabled_raft
        )
        binding.raftChatSettingsSwitch.isChecked = visible
    }

    /**
     * After initView has attached the channel switch listener, a call that flips isChecked also
     * fires callbackSwitchCreateChannels. For example, passing false while the switch is on
     * reports leadersOnly false for the raft.
     */
    fun setUpCreateChannelsVisibility(visibility: Boolean) {
        binding.createNewChannelContainer.visibility = View.VISIBLE

        binding.createNewChannelContainer.visibility = if (visibility) View.VISIBLE else View.GONE
        binding.createChannelsDescription.setText(
            if (visibility) R.string.admin_can_create_channels else R.string.nobody_can_create_channels
        )
        binding.channelSettingsSwitch.isChecked = visibility
    }

    private fun onAllowedClicked() {
        bus.post(AllowedClickedEvent())
    }

    private fun onOnlyAdminClicked() {
        bus.post(OnlyAdminClickedEvent())
    }

    private fun onNotAllowedClicked() {
        bus.post(NotAllowedClickedEvent())
    }

    private fun onDeleteAllClicked() {
        bus.post(DeleteAllClickedEvent())
    }

    /**
     * Default channels are dropped before display, e.g. [default, A, B] becomes [A, B]. The first
     * call builds the adapter from a mutable copy and allowCreate. Later calls append through
     * addChannels and ignore allowCreate, leaving initView's setAllowCreate to update it.
     */
    fun showChatChannels(channels: List<Room>, allowCreate: Boolean) {

        val customChannels = channels.filter { channel -> !channel.isDefaultChannel }

        if (adapter == null) {
            adapter = ChatChannelsAdminAdapter(
                activity,
                customChannels.toMutableList(),
                { callbackConfirmDeleteChannel(it) },
                { callbackEditChatRoom(it) }
            ).apply {
                setAllowCreate(allowCreate)
            }
            binding.channelsList.adapter = adapter
        } else {
            adapter?.apply {
                addChannels(customChannels)
            }
        }
    }
}
