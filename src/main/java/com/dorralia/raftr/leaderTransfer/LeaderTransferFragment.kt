/*
 * Shows a paginated, searchable list of members and lets the user pick one to receive leadership
 * of a raft or channel. onViewCreated copies the fragment arguments into an activity-shared view
 * model, subscribes to its result and loading streams, wires up the UI and requests the first page
 * of members. Clicking a member stores that member in the view model and enables the save button.
 * Saving asks the view model to transfer leadership, and an OnLeadershipTransferred state then
 * opens a confirmation dialog that navigates back. Every handled state is reset to idle
 * afterwards.
 */
package com.dorralia.raftr.leaderTransfer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.extensions.popBackStack
import com.dorralia.raftr.databinding.FragmentLeaderTransferBinding
import com.dorralia.raftr.leaderTransfer.adapter.TransferMemberAdapter
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class LeaderTransferFragment : BaseFragment() {
    /**
     * Koin's sharedViewModel scopes the view model to the host activity, so it outlives this
     * fragment's view.
     */
    override val viewModel: LeaderTransferViewModel by sharedViewModel()

    private lateinit var binding: FragmentLeaderTransferBinding

    /**
     * The adapter is built once per fragment instance, so it clears itself before each fresh
     * search rather than being recreated with the view.
     */
    private val adapter = TransferMemberAdapter { position, profile ->
        onUserClicked(position, profile)
    }

    /**
     * Assigned in setupUi, which runs on every onViewCreated.
     */
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener

    override fun onCreateViewEvent(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentLeaderTransferBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Raft, channel and transfer type are set before reloadContent, so the first searchMembers
        // call already has them.
        viewModel.setTransferType(arguments?.getString(TRANSFER_TYPE) as String)

        // Either value may be absent, which is why both use nullable casts.
        viewModel.setRaft(arguments?.getSerializable(RAFT) as Raft?)
        viewModel.setChannel(arguments?.getSerializable(CHANNEL) as Room?)

        viewModel.state.observe(viewLifecycleOwner) {
            handleNotificationSettingsState(it)
        }
        observeLoadingState()
        setupUi()
        reloadContent()
    }

    private fun handleNotificationSettingsState(state: LeaderTransferState) {
        when (state) {
            is LeaderTransferState.OnLeadershipTransferred -> {
                onLeadershipTransferred()
            }

            is LeaderTransferState.OnUsersReceived -> {
                onUserReceived(state.users)
            }
        }
        // Each state is handled once and then cleared, so an observer that re-subscribes to the
        // shared view model does not repeat the dialog or the list update.
        viewModel.setIdle()
    }

    private fun setupUi() {
        // The save button stays disabled and greyed out until onUserClicked records a selection.
        binding.saveButton.isEnabled = false
        binding.saveButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.topics_reset_disabled))

        viewModel.getRaft()?.let {
            binding.title.text = it.name
        }

        // When both a raft and a channel are present, the channel name wins because it is written
        // last.
        viewModel.getChannel()?.let {
            binding.title.text = it.name
        }

        binding.membersList.adapter = adapter

        // Loads the next page of members when scrolling near the end of the list
        scrollListener = object : EndlessRecyclerViewScrollListener(binding.membersList.layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // The page number is ignored and the view model tracks paging itself. The user's
                // own profile pk is passed on every request.
                viewModel.searchMembers(sharedPreferences.getOwnProfile().pk)
            }
        }
        // Clearing first means a recreated view never stacks a second endless-scroll listener on
        // the list.
        binding.membersList.clearOnScrollListeners()
        binding.membersList.addOnScrollListener(scrollListener)

        binding.search.setSearchCallback {
            searchUsers(it)
        }

        binding.backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }

        binding.saveButton.setOnClickListener {
            onSaveClicked()
        }
    }

    override fun hideLoading() {
        binding.loading.root.visibility = View.GONE
    }

    private fun showLoading() {
        binding.loading.root.visibility = View.VISIBLE
    }

    private fun searchUsers(query: String) {
        adapter.clear()
        // An empty query becomes null, which gives the same unfiltered listing as reloadContent.
        viewModel.setQuery(query.ifEmpty { null })
        // The adapter is cleared and paging is reset before searching, so results start again from
        // the first page instead of being appended to the old ones.
        viewModel.resetPagination()
        viewModel.searchMembers(sharedPreferences.getOwnProfile().pk)
    }

    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner) { loadingState ->
            when (loadingState) {
                is LoadingState.OnIdle -> {
                    hideLoading()
                }
                is LoadingState.Loading -> {
                    showLoading()
                }
                else -> {}
            }
        }
    }

    /**
     * This matches searchUsers with a null query and loads the full member list from page one.
     */
    private fun reloadContent() {
        adapter.clear()
        viewModel.setQuery(null)
        viewModel.resetPagination()
        viewModel.searchMembers(sharedPreferences.getOwnProfile().pk)
    }

    private fun onSaveClicked() {
        viewModel.transferLeadership()
    }

    private fun onLeadershipTransferred() {
        val alertDialog = ViewUtils.makeAlertDialog(requireContext(),
            getString(R.string.new_leader_promoted),
            getString(R.string.new_leader_promoted_message, viewModel.getUserName(), viewModel.getTitle()),
            R.string.ok,
            { dialog, _ ->
                findNavController().popBackStack(2)
                // Navigation happens before the dialog is dismissed, inside the positive-button
                // callback.
                dialog.dismiss()
            },
            null,
            null,
            false)
        alertDialog.show()
    }

    private fun onUserReceived(users: List<Profile>) {
        adapter.updateList(users)
    }

    private fun onUserClicked(position: Int, profile: Profile) {
        // The selection is stored first, so a later onSaveClicked transfers leadership to this
        // profile.
        viewModel.setSelectedUser(profile)
        binding.saveButton.isEnabled = true
        ThemeUtils.setTextColor(binding.saveButton, ColorHelper.getPrimaryColor())
        adapter.selectUser(position, profile)
    }

    companion object {
        /**
         * TRANSFER_TYPE, RAFT and CHANNEL are the argument keys read in onViewCreated.
         */
        const val TRANSFER_TYPE = "transfer_type"
        const val RAFT = "raft"
        const val CHANNEL = "channel"
        const val CHANNEL_TRANSFER = "channel_transfer"
        const val RAFT_TRANSFER = "raft_transfer"
    }
}
