/*
 * Lists the members of a post who are still pending check-in, lets the user select them, and
 * checks them in through a view model shared with the host activity. onViewCreated starts
 * observing the view model's state flow and loading LiveData, wires up the list, then reads the
 * post from the arguments and requests the pending members. Each emitted state goes through
 * handleState, which replaces the list, adds a page, or shows a summary sheet. The selection lives
 * in viewModel.selectedMembers and is reassigned to the adapter after every change.
 */
package com.dorralia.raftr.checkin

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.QRScanActivity
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.checkin.adapter.MemberCheckInAdapter
import com.dorralia.raftr.checkin.dialog.AllCheckedInBottomSheetFragment
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentCheckInMembersBinding
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel

class CheckInMembersFragment : BaseFragment() {

    private lateinit var binding: FragmentCheckInMembersBinding
    /**
     * activityViewModel scopes this instance to the host activity, so its post and selection
     * outlive this fragment's view.
     */
    override val viewModel: CheckInMembersViewModel by activityViewModel()
    private val adapter: MemberCheckInAdapter = MemberCheckInAdapter( { onMemberClick(it) }, { onScanCodeClicked() } )
    /**
     * Registered as a field initializer so that registration happens before the fragment is
     * created. A successful scan reloads the pending list so that members checked in by code drop
     * out of it.
     */
    private val checkInScanResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ActivityResults.checkResult(result) { isSuccess, _ ->
            if (isSuccess) viewModel.getCheckInPendingMembers()
        }
    }
    companion object {
        /**
         * The post is stored under "post", and onViewCreated reads it back under the same key and
         * casts it to Post, so both keys must stay in sync.
         */
        fun newInstance(post: Post) = CheckInMembersFragment().apply {
            arguments = Bundle().apply {
                putSerializable("post", post)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCheckInMembersBinding.inflate(inflater, container, false)
        return binding.root
    }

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

    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner) { state ->
            when(state) {
                is LoadingState.Loading -> {
                    (requireActivity() as MainActivity).showBaseLoading()
                }
                is LoadingState.OnIdle -> {
                    (requireActivity() as MainActivity).hideBaseLoading()
                    // Stops the swipe-refresh spinner once loading finishes, whichever request
                    // started it.
                    binding.listSwipeRefresh.isRefreshing = false
                }
                else -> {}
            }
        }
    }

    private fun observeCheckOutMembersState() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED, and it is cancelled when
            // the view stops, so states are never applied to a stopped view.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    handleState(state)
                }
            }
        }
    }

    private fun handleState(state: CheckInMembersState) {
        when(state) {
            is CheckInMembersState.CheckInPendingMembers -> {
                handleCheckInPendingMembers(state.members)
            }
            is CheckInMembersState.CheckInPendingMembersPage -> {
                handleCheckInPendingMembersPage(state.members)
            }
            is CheckInMembersState.MembersCheckInSuccess -> handleCheckedInMembers(state.members)
        }
    }

    private fun handleCheckedInMembers(members: List<Profile>) {
        // Hides the check-in bar and reports how many members were checked in. For example, three
        // profiles give newInstance(3).
        binding.checkInView.visibility = View.GONE
        AllCheckedInBottomSheetFragment.newInstance(members.size).show(parentFragmentManager, "AllCheckedInBottomSheetFragment")
    }

    private fun handleCheckInPendingMembers(members: List<Profile>) {
        binding.listSwipeRefresh.isRefreshing = false
        // The selection is handed over before the list is refreshed, so the rebuilt rows already
        // reflect it.
        adapter.selected = viewModel.selectedMembers
        adapter.updateList(members, true)
    }

    private fun handleCheckInPendingMembersPage(members: List<Profile>) {
        // Unlike a full load, this calls updateList without the true flag.
        adapter.updateList(members)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeCheckOutMembersState()
        observeLoadingState()
        setupUi()
        val bundle = requireArguments()
        // If the "post" argument is absent or not a Post, this line fails before any request is
        // made.
        val post = bundle.getSerializableCompat("post", Post::class.java) as Post
        // Because the view model is shared with the activity, a selection from an earlier visit
        // would otherwise carry over into this list.
        viewModel.selectedMembers.clear()
        viewModel.post = post
        viewModel.getCheckInPendingMembers()
    }

    private fun setupUi() {
        ThemeUtils.setBackgroundTintListColor(binding.checkInButton, ColorHelper.getPrimaryColor())

        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(requireContext(), R.drawable.courses_divider)?.let { dividerItemDecoration.setDrawable(it) }
        binding.membersList.addItemDecoration(dividerItemDecoration)

        binding.membersList.adapter = adapter
        with(binding.membersList) {
            // The scroll listener receives this fragment and the list's layout manager.
            addOnScrollListener(MembersScrollListener(this@CheckInMembersFragment, layoutManager))
        }
        binding.checkInButton.setOnClickListener { onCheckInClicked() }
        binding.listSwipeRefresh.setOnRefreshListener {
            viewModel.getCheckInPendingMembers()
        }
    }

    private fun onCheckInClicked() {
        viewModel.checkInMembers()
    }

    private fun onMemberClick(profile: Profile) {
        viewModel.updateMembers(profile)
        adapter.selected = viewModel.selectedMembers
        // The check-in bar is visible only while at least one member is selected. With two
        // selected, the plural form for 2 is chosen and 2 is filled into it.
        binding.checkInView.visibility = if (viewModel.selectedMembers.isNotEmpty()) View.VISIBLE else View.GONE
        binding.attendeesLabel.text =
            resources.getQuantityString(R.plurals.attendees_selected, viewModel.selectedMembers.size, viewModel.selectedMembers.size)
    }

    /**
     * Search reuses the same loader, passing the query through.
     */
    fun searchMembers(query: String) {
        viewModel.getCheckInPendingMembers(query)
    }

    private fun onScanCodeClicked() {
        navigateToCheckInScan()
    }

    private fun navigateToCheckInScan() {
        // The scan screen gets the current post and is_admin set to true, and its result comes
        // back through checkInScanResult.
        checkInScanResult.launch(Intent(requireContext(), QRScanActivity::class.java).apply {
            putExtra("post", viewModel.post)
            putExtra("is_admin", true)
        })
    }
}
