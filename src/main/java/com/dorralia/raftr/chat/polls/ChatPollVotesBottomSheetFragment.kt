/*
 * Shows a bottom sheet with a chat poll's options and, for the selected option, the users who
 * voted for it, loading more voters as the list is scrolled. onViewCreated sets up the adapters,
 * resets the view model's pagination, starts collecting pollVotesFlow and then requests voters for
 * the first option. Tapping an option repeats the same reset-then-fetch sequence. The first page
 * of results is passed to the adapter with a true flag and reveals the list, while later pages are
 * passed without it. Each handled page sets the view model back to idle, and tapping a voter posts
 * ProfileClicked on the bus and closes the sheet.
 */
package com.dorralia.raftr.chat.polls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.databinding.FragmentPollVotesBottomSheetBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.utils.BusProvider
import org.koin.android.ext.android.inject

class ChatPollVotesBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private var _binding: FragmentPollVotesBottomSheetBinding? = null
    /**
     * This is valid only between onCreateView and onDestroyView, and reading it outside that
     * window throws a NullPointerException.
     */
    private val binding: FragmentPollVotesBottomSheetBinding
        get() = _binding!!

    /**
     * This is set only by newInstance and is not stored in the arguments Bundle, so a fragment that
     * the system recreates has none and closes at once.
     */
    private lateinit var chatMessage: MessageDetail

    /**
     * The property's getter would otherwise compile to getViewModel(), which clashes on the JVM
     * with the override below, so the getter is renamed.
     */
    @get:JvmName("pollVotesViewModel") private val viewModel: ChatPollVotesViewModel by inject()
    override fun getViewModel() = viewModel
    private val usersAdapter =
        UsersSimpleAdapter(sharedPreferences.ownProfile) { onUserClicked(profile = it) }

    private val optionsAdapter =
        VotersPollOptionsAdapter { position, option -> onOptionClicked(position, option) }

    companion object {
        fun newInstance(chatMessage: MessageDetail): ChatPollVotesBottomSheetFragment =
            ChatPollVotesBottomSheetFragment().also { it.chatMessage = chatMessage }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPollVotesBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!::chatMessage.isInitialized) {
            dismiss()
            return
        }

        setupUi()
        // Pagination is reset before any fetch, the same order that onOptionClicked uses.
        viewModel.resetUsersPagination()

        // launchWhenStarted suspends collection while the view lifecycle is below STARTED, so
        // states are handled only while the binding exists.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.pollVotesFlow.collect { state -> handleState(state) }
        }

        observeLoadingState()

        // When the message has no poll, nothing is requested and the voter list stays empty.
        // first() throws if the poll has no options.
        chatMessage.poll?.let { poll ->
            viewModel.setPoll(poll)
            val firstOption = poll.options.first()
            prepareUsersList(firstOption)

            viewModel.getUsersForOption(option = firstOption.pk.toString())

            optionsAdapter.updateList(poll.options, true)
        }
    }

    private fun showLoading() {
        binding.loading.root.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        binding.loading.root.visibility = View.GONE
    }

    private fun observeLoadingState() {
        viewModel.getLoadingState().observe(viewLifecycleOwner) { state ->
            when (state) {
                is LoadingState.Loading -> showLoading()
                is LoadingState.OnIdle -> hideLoading()
                else -> {}
            }
        }
    }

    internal fun handleState(state: ChatPollVotesState) {
        when (state) {
            is ChatPollVotesState.OnIdle -> return // Intentional blank - nothing to do here.
            is ChatPollVotesState.OnFirstUserPageReceived -> onFirstUsersPageReceived(state.users)

            is ChatPollVotesState.OnUsersPageReceived -> onUsersPageReceived(state.users)
        }
    }

    private fun onUsersPageReceived(users: List<Profile>) {
        usersAdapter.updateList(users)
        // The view model is returned to idle after each page so the flow is back in OnIdle before
        // the next page arrives.
        viewModel.setIdle()
    }

    private fun onFirstUsersPageReceived(users: List<Profile>) {
        // This is the only place that shows the list again after prepareUsersList hid it.
        binding.usersList.visibility = View.VISIBLE
        usersAdapter.updateList(users, true)

        viewModel.setIdle()
    }

    private fun setupUi() {
        with(binding) {
            usersList.adapter = usersAdapter
            optionsList.adapter = optionsAdapter
            closeButton.setOnClickListener { dismiss() }

            val layoutManager = usersList.layoutManager
            usersList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Requests the next page of voters once the end of the list is reached.
                    val lastVisible =
                        (layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return
                    // Only downward scrolls count. For example, with 20 voters loaded, the next
                    // page is requested when item 19 is the last one visible.
                    if (dy > 0 && lastVisible == usersAdapter.itemCount - 1) {
                        viewModel.loadNextUsersPage()
                    }
                }
            })
        }
    }

    private fun onUserClicked(profile: Profile) {
        BusProvider.getInstance()
            .post(ProfileClicked(profilePk = profile.pk, profileName = null, profileURL = null))
        dismiss()
    }

    private fun onOptionClicked(position: Int, option: PollOptionRest) {
        // The list is hidden and the count updated before the old option's pagination is reset and
        // the new option's voters are fetched.
        prepareUsersList(option)
        optionsAdapter.setSelected(position)
        viewModel.resetUsersPagination()
        viewModel.getUsersForOption(option = option.pk.toString())
    }

    private fun prepareUsersList(option: PollOptionRest) {
        // INVISIBLE keeps the list's space in the layout while it waits for the first page.
        binding.usersList.visibility = View.INVISIBLE
        // The count both selects the plural form and fills the format argument, so a count of 1
        // uses the singular form.
        binding.votesCount.text = requireContext().resources.getQuantityString(R.plurals.votes_count,
            option.votes.count,
            option.votes.count)
    }

}
