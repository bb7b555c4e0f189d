/*
 * Lists the event's checked-in members so that an admin can select some of them and check them
 * out. The activity-scoped view model holds the selection by member pk, and the adapter is given
 * that same selection to mark rows. After a successful check-out, the view model clears the
 * selection, sends MembersCheckOutSuccess and reloads the first page. The fragment answers that by
 * hiding the selection bar.
 */
package com.dorralia.raftr.checkout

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
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentCheckOutMembersBinding
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel

/** The event's checked-in members; the admin selects some and checks them out. */
class CheckOutMembersFragment : BaseFragment() {

    override val viewModel: CheckOutMembersViewModel by activityViewModel()
    private lateinit var binding: FragmentCheckOutMembersBinding
    /**
     * Row taps toggle the member in the selection rather than opening anything.
     */
    private val adapter = MemberCheckInAdapter({ onMemberClick(it) })

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentCheckOutMembersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeState()
        setupUi()
        // The activity-scoped view model outlives this view. Without this step, members picked in
        // an earlier visit would stay selected against a freshly loaded list.
        viewModel.selectedMembers.clear()
        viewModel.post = requireArguments().getSerializableCompat("post", Post::class.java) as Post
        viewModel.getCheckOutPendingMembers()
    }

    private fun observeState() {
        // OnIdle and every state other than Loading stop the pull-to-refresh indicator. Only
        // OnIdle also hides the activity spinner.
        viewModel.loadingState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is LoadingState.Loading -> (activity as? MainActivity)?.showBaseLoading()
                is LoadingState.OnIdle -> {
                    (activity as? MainActivity)?.hideBaseLoading()
                    binding.listSwipeRefresh.isRefreshing = false
                }
                else -> {
                    binding.listSwipeRefresh.isRefreshing = false
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    when (state) {
                        is CheckOutMembersState.Members -> {
                            binding.listSwipeRefresh.isRefreshing = false
                            // The adapter is given the selection again before each first page, so
                            // the rows it redraws show the current choice.
                            adapter.selected = viewModel.selectedMembers
                            adapter.updateList(state.members, true)
                        }
                        is CheckOutMembersState.MembersPage -> adapter.updateList(state.members)
                        is CheckOutMembersState.MembersCheckOutSuccess -> updateSelectionBar()
                    }
                }
            }
        }
    }

    private fun setupUi() {
        ThemeUtils.setBackgroundTintListColor(binding.checkOutButton, ColorHelper.getPrimaryColor())
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(requireContext(), R.drawable.courses_divider)?.let { divider.setDrawable(it) }
        binding.membersList.addItemDecoration(divider)
        binding.membersList.adapter = adapter
        binding.membersList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // loadNextPage skips the call while a page is in flight or no more pages exist.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1) {
                    viewModel.loadNextPage()
                }
            }
        })
        // updateSelected returns at once when nothing is selected, so a tap with an empty
        // selection sends no request.
        binding.checkOutButton.setOnClickListener { viewModel.checkOutMembers() }
        // Refreshing keeps the current search query, because the default argument reads it from
        // the repository.
        binding.listSwipeRefresh.setOnRefreshListener { viewModel.getCheckOutPendingMembers() }
    }

    /**
     * Example: tapping member pk 7 adds them and shows the bar with a count of 1. Tapping again
     * removes every selected profile with pk 7, and the bar hides at a count of 0.
     */
    private fun onMemberClick(profile: Profile) {
        viewModel.updateMembers(profile)
        adapter.selected = viewModel.selectedMembers
        updateSelectionBar()
    }

    private fun updateSelectionBar() {
        val count = viewModel.selectedMembers.size
        binding.checkOutView.visibility = if (count > 0) View.VISIBLE else View.GONE
        // count selects the plural form and also fills the number placeholder.
        binding.attendeesLabel.text = resources.getQuantityString(R.plurals.attendees_selected, count, count)
    }

    fun searchMembers(query: String) {
        viewModel.getCheckOutPendingMembers(query)
    }

    companion object {
        fun newInstance(post: Post) = CheckOutMembersFragment().apply {
            arguments = Bundle().apply { putSerializable("post", post) }
        }
    }
}
