/*
 * Lets the user change an existing channel's privacy between public, private and secret, and sends
 * the change through the shared RaftChannelViewModel. When the view is created, the fragment
 * collects channel states, observes the loading state to show or hide the activity's loading
 * overlay, and preselects the room's current privacy level. Each selection helper stores the
 * chosen level in privacyLevel and redraws all three radios and icons. Saving copies the room's
 * other fields plus that level into a CreateChannelBody. When an OnEditSuccess state arrives, the
 * screen closes through the back action.
 */
package com.dorralia.raftr.channel

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.body.CreateChannelBody
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.channel.ui.RaftChannelState
import com.dorralia.raftr.channel.ui.RaftChannelViewModel
import com.dorralia.raftr.channelComposer.ChannelComposerFragment
import com.dorralia.raftr.databinding.FragmentEditChannelPrivacyBinding
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import kotlinx.coroutines.flow.FlowCollector
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class EditChannelPrivacyFragment: BaseFragment() {

    /**
     * Assigned in onCreateView and read by setupUi and the selection helpers, so those must only
     * run after the view has been inflated.
     */
    private lateinit var binding: FragmentEditChannelPrivacyBinding

    /**
     * sharedViewModel returns the instance scoped to the host activity, so room and editChannel
     * refer to the same channel the other screens in that activity work on.
     */
    override val viewModel: RaftChannelViewModel by sharedViewModel()

    // 1 = public, 2 = private, 3 = secret
    private var privacyLevel = ChannelComposerFragment.PRIVACY_PUBLIC

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
        binding = FragmentEditChannelPrivacyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        TODO("Not yet implemented")
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }


    /**
     * Forwards each emitted state to handleRaftChannelState, which lets the fragment's handler run
     * inside the collecting coroutine.
     */
    private class RaftChannelStateCollector(private val fragment: EditChannelPrivacyFragment): FlowCollector<RaftChannelState> {
        override suspend fun emit(value: RaftChannelState) {
            fragment.handleRaftChannelState(value)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collection is tied to the view lifecycle, so it is suspended while the view is below
        // STARTED and cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.raftChannelStatesAsFlow.collect(RaftChannelStateCollector(this@EditChannelPrivacyFragment))
        }

        observeLoadingState()
        setupUi()
    }

    /**
     * Only OnEditSuccess is acted on here; every other state is ignored on this screen.
     */
    internal fun handleRaftChannelState(state: RaftChannelState){
        when(state){
            is RaftChannelState.OnEditSuccess -> onEditSuccess()
            else -> Unit
        }
    }

    private fun onEditSuccess(){
        requireActivity().onBackPressed()
    }

    private fun observeLoadingState(){
        // The cast requires the host activity to be MainActivity and throws otherwise; states
        // other than Loading and OnIdle leave the overlay as it is.
        viewModel.loadingState.observe(viewLifecycleOwner){
            when(it){
                is LoadingState.Loading -> {
                    (requireActivity() as MainActivity).showBaseLoading()
                }
                is LoadingState.OnIdle -> {
                    (requireActivity() as MainActivity).hideBaseLoading()
                }

                else -> {}
            }
        }
    }

    private fun setupUi(){
        binding.backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }

        ThemeUtils.setTextColor(binding.saveButton, ColorHelper.primaryColor)

        // For example, a room stored with PRIVACY_PRIVATE calls setPrivateSelected, which sets
        // privacyLevel to PRIVACY_PRIVATE; any level not listed here, including unknown values,
        // falls back to public.
        when(viewModel.room.privacyLevel){
            ChannelComposerFragment.PRIVACY_SECRET -> {
                setSecretSelected()
            }
            ChannelComposerFragment.PRIVACY_PRIVATE -> {
                setPrivateSelected()
            }
            else -> {
                setPublicSelected()
            }
        }

        binding.createChannelPublicContainer.setOnClickListener {
            setPublicSelected()
        }

        binding.createChannelPrivateContainer.setOnClickListener {
            setPrivateSelected()
        }

        binding.createChannelSecretContainer.setOnClickListener {
            setSecretSelected()
        }

        binding.saveButton.setOnClickListener {
            onSaveClicked()
        }
    }

    private fun onSaveClicked(){
        // Only privacyLevel comes from this screen; the remaining fields are copied from the room,
        // raftId is null when the room has no raft, and avatar is sent as null.
        val room = viewModel.room
        val body = CreateChannelBody(
            roomName = room.name,
            raftId = room.raft?.pk,
            description = room.description,
            privacyLevel = privacyLevel,
            avatar = null,
            topic = room.topic
        )

        // The outcome comes back asynchronously: loadingState drives the overlay, and
        // OnEditSuccess arrives through the flow collected in onViewCreated.
        viewModel.editChannel(body)
    }

    /**
     * Each selection helper checks one radio and unchecks the other two, tints the chosen icon
     * with the primary colour and greys the others with an SRC_IN filter, so exactly one option
     * appears selected.
     */
    private fun setPublicSelected(){
        privacyLevel = ChannelComposerFragment.PRIVACY_PUBLIC
        binding.createChannelPublicRadio.isChecked = true
        ThemeUtils.setImageTintColor(binding.publicIcon, ColorHelper.primaryColor)
        binding.createChannelPrivateRadio.isChecked = false
        binding.privateIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.grey), PorterDuff.Mode.SRC_IN)
        binding.createChannelSecretRadio.isChecked = false
        binding.secretIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.grey), PorterDuff.Mode.SRC_IN)
    }

    private fun setPrivateSelected(){
        privacyLevel = ChannelComposerFragment.PRIVACY_PRIVATE
        binding.createChannelPublicRadio.isChecked = false
        binding.publicIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.grey), PorterDuff.Mode.SRC_IN)
        binding.createChannelPrivateRadio.isChecked = true
        ThemeUtils.setImageTintColor(binding.privateIcon, ColorHelper.primaryColor)
        binding.createChannelSecretRadio.isChecked = false
        binding.secretIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.grey), PorterDuff.Mode.SRC_IN)

    }

    private fun setSecretSelected(){
        privacyLevel = ChannelComposerFragment.PRIVACY_SECRET
        binding.createChannelPublicRadio.isChecked = false
        binding.publicIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.grey), PorterDuff.Mode.SRC_IN)
        binding.createChannelPrivateRadio.isChecked = false
        binding.privateIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.grey), PorterDuff.Mode.SRC_IN)
        binding.createChannelSecretRadio.isChecked = true
        ThemeUtils.setImageTintColor(binding.secretIcon, ColorHelper.primaryColor)
    }
}
