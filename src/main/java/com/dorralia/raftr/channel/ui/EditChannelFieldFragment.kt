/*
 * Lets the user edit one text field of a channel room, either its name or its description, and
 * sends the whole channel body to a view model scoped to the activity. onViewCreated reads the
 * room and the field key from the arguments, stores the room on the view model, then sets up the
 * UI for that field. Save builds a CreateChannelBody that takes the edited field from the input
 * and every other value from the stored room. The fragment collects the view model's state flow:
 * an edit-success state logs an analytics event and goes back, and loading states show or hide the
 * activity's loading overlay. editingField and fieldTextWatcher are lateinit, so setupUi must run
 * only after onViewCreated has assigned both.
 */
package com.dorralia.raftr.channel.ui

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.body.CreateChannelBody
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentEditChannelFieldBinding
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class EditChannelFieldFragment : BaseFragment() {

    /**
     * Scoped to the activity, so the room stored here and the states collected below belong to one
     * instance that outlives this fragment.
     */
    override val viewModel: RaftChannelViewModel
            by sharedViewModel(owner = { requireActivity() })

    /**
     * Holds EDIT_NAME or EDIT_DESCRIPTION. Any other value leaves the title, limits and text
     * unset, and save then resends the room's current name and description.
     */
    private lateinit var editingField: String
    private lateinit var fieldTextWatcher: AfterTextWatcher
    private lateinit var binding: FragmentEditChannelFieldBinding

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentEditChannelFieldBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collection runs only while the lifecycle is at least STARTED and restarts each time it
        // returns there.
        viewLifecycleOwner.lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.raftChannelStatesAsFlow.collect { handleRaftChannelState(it) }
            }
        }

        // The !! throws if the "room" argument is missing.
        val room = requireArguments().getSerializableCompat(
            "room", Room::class.java
        )!!
        // onSaveClicked and onEditSuccess read the room back from the view model rather than from
        // the arguments.
        viewModel.room = room

        editingField = requireArguments().getString(EDIT_FIELD) ?: ""
        fieldTextWatcher = AfterTextWatcher()

        observeLoadingState()
        setupUi(room)
    }

    private fun handleRaftChannelState(raftChannelState: RaftChannelState) {
        if (raftChannelState is RaftChannelState.OnEditSuccess) {
            onEditSuccess()
        }
    }

    private fun onEditSuccess() {
        // Tracking runs before going back, while the fragment is still attached and requireContext
        // can succeed.
        trackChatGroupEdited(viewModel.room)
        onBackPressed()
    }

    private fun trackChatGroupEdited(room: Room) {
        Analytics.with(requireContext())
            .track(TrackChannels.onChatGroupEdited(profile, room))
    }

    private fun setupUi(room: Room) {
        // The callback gets the current text after each change and enables save only when it is
        // non-empty.
        fieldTextWatcher.addEditText(binding.fieldValue) {
            setSaveEnabled(it.isNotEmpty())
        }

        binding.backButton.setOnClickListener {
            onBackPressed()
        }
        binding.saveButton.setOnClickListener {
            onSaveClicked()
        }

        if (editingField == EDIT_NAME) {
            binding.title.setText(R.string.name)
            binding.fieldHelp.setText(R.string.channel_name_help)
            // The counter and the LengthFilter share one limit, so pasting 30 characters keeps
            // only the first 25.
            binding.inputLayout.counterMaxLength = NAME_MAX_LENGTH
            binding.fieldValue.filters = arrayOf(InputFilter.LengthFilter(NAME_MAX_LENGTH))
            binding.fieldValue.setText(room.name)
        } else if (editingField == EDIT_DESCRIPTION) {
            binding.title.setText(R.string.description)
            binding.fieldHelp.setText(R.string.channel_description_help)
            binding.inputLayout.counterMaxLength = DESCRIPTION_MAX_LENGTH
            binding.fieldValue.filters = arrayOf(InputFilter.LengthFilter(DESCRIPTION_MAX_LENGTH))
            binding.fieldValue.setText(room.description)
        }
        // Sets the button state explicitly from the prefilled text instead of relying on the
        // watcher.
        setSaveEnabled(binding.fieldValue.text.toString().isNotEmpty())
    }

    private fun onSaveClicked() {
        val room = viewModel.room
        // Only the field being edited comes from the input. When the description is edited, for
        // example, the name stays room.name.
        val editedName = if (editingField == EDIT_NAME) binding.fieldValue.text.toString() else room.name
        val editedDesc = if (editingField == EDIT_DESCRIPTION) binding.fieldValue.text.toString() else room.description
        // Arguments are positional: name, raft pk (null when the room has no raft), description,
        // privacy level, null, topic.
        val editedChannelBody = CreateChannelBody(
            editedName,
            room.raft?.pk,
            editedDesc,
            room.privacyLevel,
            null,
            room.topic
        )
        viewModel.editChannel(editedChannelBody)
    }

    private fun onBackPressed() {
        requireActivity().onBackPressed()
    }

    private fun setSaveEnabled(enabled: Boolean) {
        // The description may be saved empty; the name may not.
        binding.saveButton.isEnabled = (editingField == EDIT_DESCRIPTION) || enabled
        // The text colour follows the enabled state: primary colour when enabled, light grey when
        // disabled.
        if (binding.saveButton.isEnabled) {
            ThemeUtils.setTextColor(binding.saveButton, ColorHelper.getPrimaryColor())
        } else {
            binding.saveButton.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.light_grey)
            )
        }
    }

    private fun observeLoadingState() {
        // Tied to the view lifecycle, so the observer is removed when the view is destroyed. The
        // cast throws if the host activity is not a MainActivity.
        viewModel.loadingState.observe(viewLifecycleOwner, Observer {
            when (it) {
                is LoadingState.Loading -> {
                    (requireActivity() as MainActivity).showBaseLoading()
                }
                is LoadingState.OnIdle -> {
                    (requireActivity() as MainActivity).hideBaseLoading()
                }
            }
        })
    }

    companion object {
        /**
         * Argument key whose value must be EDIT_NAME or EDIT_DESCRIPTION.
         */
        const val EDIT_FIELD = "edit_field"
        const val EDIT_NAME = "name"
        const val EDIT_DESCRIPTION = "description"
        private const val NAME_MAX_LENGTH = 25
        private const val DESCRIPTION_MAX_LENGTH = 50
    }
}
