/*
 * Shows the event's checked-out members as a list that can be refreshed, searched and paged, with
 * no actions on the rows. The view model is scoped to the activity. It sends Members for a first
 * page and MembersPage for each further page over a flow, and loadingState drives the activity
 * spinner and the pull-to-refresh indicator. onViewCreated starts collecting before it sets the
 * post and loads, so the first page has a collector to receive it.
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
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.checkin.adapter.MemberCheckInAdapter
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentCheckOutCompletedMembersBinding
import com.dorralia.raftr.main.ui.MainActivity
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel

/** The event's checked-out members; read only. */
class CheckOutCompletedMembersFragment : BaseFragment() {

    override val viewModel: CheckOutCompletedMembersViewModel by activityViewModel()
    private lateinit var binding: FragmentCheckOutCompletedMembersBinding
    /**
     * The click handler does nothing, so tapping a row has no effect here.
     */
    private val adapter = MemberCheckInAdapter({ })

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentCheckOutCompletedMembersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeState()
        setupUi()
        // Setting post also resets the search query to null. The next call therefore loads the
        // list unfiltered, even if the shared view model kept an earlier search.
        viewModel.post = requireArguments().getSerializableCompat("post", Post::class.java) as Post
        viewModel.getCheckedOutMembers()
    }

    private fun observeState() {
        viewModel.loadingState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is LoadingState.Loading -> (activity as? MainActivity)?.showBaseLoading()
                is LoadingState.OnIdle -> (activity as? MainActivity)?.hideBaseLoading()
                else -> {}
            }
            // The refresh indicator stops for every state except Loading.
            if (state !is LoadingState.Loading) binding.listSwipeRefresh.isRefreshing = false
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection runs only while the view is at least STARTED. It resumes on each
                // return to STARTED.
                viewModel.state.collect { state ->
                    when (state) {
                        is CheckOutMembersState.Members -> {
                            binding.listSwipeRefresh.isRefreshing = false
                            // A first page passes true to the adapter, while further pages use the
                            // adapter's default.
                            adapter.updateList(state.members, true)
                        }
                        is CheckOutMembersState.MembersPage -> adapter.updateList(state.members)
                        is CheckOutMembersState.MembersCheckOutSuccess -> {}
                    }
                }
            }
        }
    }

    private fun setupUi() {
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(requireContext(), R.drawable.courses_divider)?.let { divider.setDrawable(it) }
        binding.membersList.addItemDecoration(divider)
        binding.membersList.adapter = adapter
        binding.membersList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // loadNextPage returns early while a page is loading or when the repository
                // reports no more rows, so repeated scroll events start at most one request at a
                // time.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1) {
                    viewModel.loadNextPage()
                }
            }
        })
        // With no argument, the current search query is kept. A pull after a search reloads the
        // filtered first page.
        binding.listSwipeRefresh.setOnRefreshListener { viewModel.getCheckedOutMembers() }
    }

    fun searchMembers(query: String) {
        // loadMembers stores the query, so later refreshes and pages keep this filter.
        viewModel.getCheckedOutMembers(query)
    }

    companion object {
        fun newInstance(post: Post) = CheckOutCompletedMembersFragment().apply {
            arguments = Bundle().apply { putSerializable("post", post) }
        }
    }
}
