/*
 * Shows a list of member profiles for a post passed in the fragment arguments, lets the user
 * select members and, after confirmation, remove their check-ins. Data comes from a view model
 * scoped to the activity. onViewCreated clears its selection, stores the post and requests the
 * first load. Results come back through a collected state flow plus a LiveData loading state and
 * are handed to the adapter. Row taps change the view model's selection, and the adapter and the
 * bottom action area mirror it.
 */
package com.dorralia.raftr.checkin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.checkin.adapter.MemberCheckInAdapter
import com.dorralia.raftr.checkin.dialog.CheckInRemovedBottomSheetFragment
import com.dorralia.raftr.checkin.dialog.ConfirmRemoveCheckInBottomSheetFragment
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentCheckInCompletedMembersBinding
import com.dorralia.raftr.main.ui.MainActivity
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel

class CheckInCompletedMembersFragment : BaseFragment() {

    // injected
    override val viewModel: CheckInCompletedMembersViewModel by activityViewModel()
    /**
     * Created with the fragment rather than the view, so the same adapter instance is reused if
     * the view is recreated; every row click is routed to onMemberClick.
     */
    private val adapter = MemberCheckInAdapter({ onMemberClick(it) })

    // view binding
    private lateinit var binding: FragmentCheckInCompletedMembersBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentCheckInCompletedMembersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        TODO("Not yet implemented")
    }

    private fun observeLoadingState() {
        // Observed with viewLifecycleOwner so callbacks stop once the view is destroyed. The casts
        // require the host activity to be a MainActivity. OnIdle also ends any swipe-refresh
        // spinner, and all other states are ignored.
        viewModel.loadingState.observe(viewLifecycleOwner) { loadState ->
            when (loadState) {
                is LoadingState.Loading -> (requireActivity() as MainActivity).showBaseLoading()
                is LoadingState.OnIdle -> {
                    (requireActivity() as MainActivity).hideBaseLoading()
                    binding.listSwipeRefresh.isRefreshing = false
                }
                else -> {}
            }
        }
    }

    private fun observeCheckOutMembersState() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled whenever the view drops below STARTED and restarts when it
            // returns, so state updates are not applied to a stopped view.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.checkInMembers.collect {
                    handleState(it)
                }
            }
        }
    }

    private fun handleState(state: CheckInMembersState) {
        when (state) {
            is CheckInMembersState.CheckedInMembers -> handleCheckedInMembers(state.members)
            is CheckInMembersState.CheckedInMembersPage -> handleCheckedInMembersPage(state.members)
            is CheckInMembersState.MembersCheckInRemovedSuccess -> handleCheckInRemovedMembers()
        }
    }

    private fun handleCheckInRemovedMembers() {
        // hide the check in view, and add and show the CheckInRemovedBottomSheetFragment
        binding.checkInView.visibility = View.GONE
        // After a successful removal the action area is hidden and a result sheet is shown on the
        // parent fragment manager under a fixed tag.
        CheckInRemovedBottomSheetFragment().show(
            parentFragmentManager,
            "CheckInRemovedBottomSheetFragment"
        )
    }

    /**
     * A full result stops the refresh spinner, reapplies the view model's current selection and
     * passes true to updateList, a flag the page handler leaves out.
     */
    private fun handleCheckedInMembers(members: List<Profile>) {
        binding.listSwipeRefresh.isRefreshing = false
        adapter.selected = viewModel.selectedMembers
        adapter.updateList(members, true)
    }

    private fun handleCheckedInMembersPage(members: List<Profile>) {
        // Next-page results go to the adapter with updateList's default second argument.
        adapter.updateList(members)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both observers are registered before the load request below, so its result and loading
        // state are not missed.
        observeCheckOutMembersState()
        observeLoadingState()
        setupUi()
        // Reads the key written by newInstance; the cast throws if the argument is missing.
        val post = requireArguments().getSerializableCompat("post", Post::class.java) as Post
        // Needed because the view model is activity-scoped, so a selection from an earlier visit
        // would otherwise carry over.
        viewModel.selectedMembers.clear()
        viewModel.post = post
        // get members
        viewModel.getCheckedInMembers()
    }

    private fun setupUi() {
        // setup list adapter
        val dividerItemDecoration = DividerItemDecoration(
            context,
            DividerItemDecoration.VERTICAL
        )
        ContextCompat.getDrawable(
            requireContext(),
            R.drawable.courses_divider
        )?.let { dividerItemDecoration.setDrawable(it) }
        binding.membersList.addItemDecoration(dividerItemDecoration)
        binding.membersList.adapter = adapter
        val layoutManager = binding.membersList.layoutManager
        // load the next page once the end of the list is reached
        binding.membersList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return
                // Loads more only on downward scrolls that reach the final row. For example, with
                // 20 items, a scroll with dy 12 that leaves index 19 visible calls loadNextPage,
                // while dy of 0 or less never does.
                if (dy > 0 &&
                    linearLayoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1
                ) {
                    viewModel.loadNextPage()
                }
            }
        })
        // Remove check click logic
        binding.removeButton.setOnClickListener { onRemoveClicked() }
        //refresh list event
        binding.listSwipeRefresh.setOnRefreshListener {
            // Pull-to-refresh repeats the same call used for the initial load, with no query.
            viewModel.getCheckedInMembers()
        }
    }

    private fun onRemoveClicked() {
        // Removal runs only through the confirmation sheet's callback, never directly from the
        // button.
        ConfirmRemoveCheckInBottomSheetFragment.newInstance {
            onRemoveConfirmed()
        }.show(parentFragmentManager, "ConfirmRemoveCheckInBottomSheetFragment")
    }

    private fun onRemoveConfirmed() {
        viewModel.removeCheckedInMembers()
    }

    /**
     * Each tap changes the selection in the view model. The adapter is then given the selection
     * again. The action area is shown only while at least one member is selected, and the label
     * uses the count both to pick the plural form and as its format argument, so 3 selected
     * members yields the "3" plural text.
     */
    private fun onMemberClick(profile: Profile) {
        // update the member check in status on the view model
        viewModel.updateMembers(profile)
        // need to rebind the adapter
        adapter.selected = viewModel.selectedMembers
        // show/hide check out section
        binding.checkInView.visibility =
            if (viewModel.selectedMembers.isEmpty()) View.GONE else View.VISIBLE
        binding.attendeesLabel.text = resources.getQuantityString(
            R.plurals.attendees_selected,
            viewModel.selectedMembers.size,
            viewModel.selectedMembers.size
        )
    }

    fun searchMembers(query: String) {
        // Results arrive through the same state flow handled by handleState.
        viewModel.getCheckedInMembers(query)
    }

    companion object {

        /**
         * Stores the post as a Serializable under "post", which onViewCreated reads back.
         */
        fun newInstance(post: Post) =
            CheckInCompletedMembersFragment().apply {
                val args = Bundle()
                args.putSerializable("post", post)
                arguments = args
            }
    }
}
