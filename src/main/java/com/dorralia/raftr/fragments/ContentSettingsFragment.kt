/*
 * Shows the settings screen for one kind of raft content, chosen by SettingsType, and links the
 * MVP presenter to a RaftChannelViewModel. User actions in ContentSettingsView come back through
 * callbacks that either call the view model or navigate. Results then flow the other way: the view
 * model's state flow is collected while the view is started and sent to
 * handleRaftChannelInfoState. That method pops the back stack after a leave or delete, or hands a
 * patched raft to the presenter. onCreateViewEvent must set the binding before
 * setPresenterInstance runs.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.channel.ui.RaftChannelInfoState
import com.dorralia.raftr.channel.ui.RaftChannelViewModel
import com.dorralia.raftr.common.extensions.popBackStack
import com.dorralia.raftr.databinding.FragmentContentSettingsBinding
import com.dorralia.raftr.events.home.StartCreateChannelEvent
import com.dorralia.raftr.mvp.model.fragment.ContentSettingsModel
import com.dorralia.raftr.mvp.presenter.fragment.ContentSettingsPresenter
import com.dorralia.raftr.mvp.view.fragment.ContentSettingsView
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ContentSettingsFragment : BaseFragment() {

    /**
     * Koin's sharedViewModel scopes this to the host activity, so other fragments in that activity
     * get the same instance and its state.
     */
    override val viewModel: RaftChannelViewModel by sharedViewModel()

    /**
     * Set in onCreateViewEvent; this class never clears it.
     */
    private var binding: FragmentContentSettingsBinding? = null
    private var presenter: ContentSettingsPresenter? = null

    /**
     * Travels in the arguments under SETTINGS_TYPE and is handed to the presenter so it knows
     * which content it configures.
     */
    enum class SettingsType {
        Events,
        Posts,
        CrossPosts,
        ChatChannels
    }

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentContentSettingsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? {
        // The delete callback calls setRoom before deleteChannel, because deleteChannel takes no
        // argument and acts on whatever room the view model holds.
        presenter = ContentSettingsPresenter(
                model = ContentSettingsModel(),
                view = ContentSettingsView(
                        fragment = this,
                        rootView = mRootView,
                        binding = binding!!,
                        callbackConfirmDeleteChannel = {
                            viewModel.setRoom(it)
                            viewModel.deleteChannel()
                        },
                        callbackSwitchCreateChannels = { channelID, isSwitchOn -> viewModel.switchCreateChannels(channelID, isSwitchOn) },
                        callbackSwitchRaftChat = { channelID, isSwitchOn -> viewModel.switchRaftChat(channelID, isSwitchOn) },
                        callbackEditChatRoom = { navigateToChannelSettings(it) }
                ),
                activityPresenter = activityPresenter
        )
        return presenter
    }

    private fun navigateToChannelSettings(room: Room) {
        val bundle = Bundle()
        bundle.putSerializable("room", room)
        findNavController().navigate(R.id.action_contentSettingsFragment_to_raftChannelSettingsFragment, bundle)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The nullable casts give null when a key is missing, but a value of the wrong type throws
        // ClassCastException.
        presenter!!.initialize(requireArguments().getSerializable("raft") as Raft?, requireArguments().getSerializable(SETTINGS_TYPE) as SettingsType?)
        // launchWhenStarted pauses collection while the view is below STARTED and stops it when
        // the view lifecycle is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.raftChannelInfoStatesAsFlow
                    .collect { handleRaftChannelInfoState(it) }
        }
    }

    internal fun handleRaftChannelInfoState(state: RaftChannelInfoState?) {
        // Both a leave and a delete end in onNotInChannel; any other state, including null, is
        // ignored.
        when (state) {
            is RaftChannelInfoState.OnLeaveChannelSuccess -> onNotInChannel()
            is RaftChannelInfoState.OnDeleteChannelSuccess -> onDeleteChannelSuccess(state.room)
            is RaftChannelInfoState.HandlePatchRaftState -> presenter?.handleCreateChannelsState(state.raft)
            else -> {}
        }
    }

    private fun onDeleteChannelSuccess(room: Room) {
        trackChatGroupDeleted(room)
        onNotInChannel()
    }

    /**
     * The shared view model is set back to idle before leaving, so it no longer holds the success
     * state. The extension is then called with 2 to go back past this screen.
     */
    private fun onNotInChannel() {
        viewModel.setIdle()
        findNavController().popBackStack(2)
    }

    /**
     * A non-null room means an existing channel is being edited and only the room is passed;
     * otherwise the raft is passed to create one. Both cases set from_navigation to true.
     */
    fun navigateToCreateChannelFragment(event: StartCreateChannelEvent) {
        val bundle = Bundle()
        if (event.room != null) {
            // Editing channel
            bundle.putSerializable("room", event.room)
            bundle.putBoolean("from_navigation", true)
        } else {
            bundle.putSerializable("raft", event.raft)
            bundle.putBoolean("from_navigation", true)
        }
        findNavController().navigate(R.id.action_contentSettingsFragment_to_channelComposerFragment, bundle)
    }

    /**
     * Sends the current profile and the deleted room to the analytics channel event.
     */
    private fun trackChatGroupDeleted(room: Room) {
        Analytics.with(requireContext())
                .track(TrackChannels.onChatGroupDeleted(getProfile(), room))
    }

    companion object {

        /**
         * Public, so other code can use the same key when building this fragment's arguments.
         */
        const val SETTINGS_TYPE = "settings_type"

        /**
         * Unlike CommentsLikesFragment.newInstance, this accepts null for both values and stores
         * them as null.
         */
        @JvmStatic
        fun newInstance(raft: Raft?, type: SettingsType?): ContentSettingsFragment {
            val fragment = ContentSettingsFragment()
            val args = Bundle()
            args.putSerializable("raft", raft)
            args.putSerializable(SETTINGS_TYPE, type)
            fragment.arguments = args
            return fragment
        }
    }
}
