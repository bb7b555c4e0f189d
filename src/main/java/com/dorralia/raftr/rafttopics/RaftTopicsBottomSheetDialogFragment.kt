/*
 * Shows a bottom sheet of paged topics, lets the user pick one, and hands the pick back through a
 * callback and a bus event. On creation it wires observers to the activity-shared view model,
 * seeds the selected topic id, then requests the first page. An OnTopicsReceived state builds the
 * adapter, OnTopicsNextPageReceived appends to it, and scrolling near the end asks for further
 * pages; setIdle follows each handled page. Only the first page creates the adapter, so a
 * next-page state must not arrive before it.
 */
package com.dorralia.raftr.rafttopics

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.adapters.RaftTopicsAdapter
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.databinding.FragmentRaftTopicsBinding
import com.dorralia.raftr.events.createraft.SaveSelectedTopicEvent
import com.dorralia.raftr.main.ui.MainActivity
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class RaftTopicsBottomSheetDialogFragment(
    val isOptional: Boolean = false,
    val selectedTopicId: Int? = 0,
    val callbackTopicSelected: (Topic) -> Unit = {}
) : BaseBottomSheetDialogFragment() {

    // Scoped to the activity through Koin's sharedViewModel, so its values outlive this sheet and
    // are reset from the constructor arguments each time the view is created.
    @get:JvmName("raftTopicsViewModel") private val viewModel: RaftTopicsViewModel by sharedViewModel()
    override fun getViewModel() = viewModel

    private lateinit var binding: FragmentRaftTopicsBinding

    private lateinit var adapter: RaftTopicsAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentRaftTopicsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeCreateChannelState()
        observeLoadingState()
        setupUi()
        // A null id is passed as 0; this runs before the fetch so that the adapter built from the
        // first page reads the id set here.
        initWithSelectedTopic(selectedTopicId ?: 0)
        viewModel.fetchRaftTopics()
    }

    private fun setupUi() {

        binding.backButton.setOnClickListener {
            onBackClicked()
        }

        binding.topicsList.addOnScrollListener(
            object : EndlessRecyclerViewScrollListener(binding.topicsList.layoutManager) {
                override fun onLoadMore(
                    totalItemsCount: Int,
                    view: RecyclerView?
                ) {
                    // The repository moves to the following page once a page arrives, so every
                    // trigger requests the next page of 20.
                    viewModel.fetchRaftTopicsNextPage()
                }
            }
        )

        binding.doneButton.setOnClickListener {
            onDoneClicked()
        }
    }

    private fun onDoneClicked() {
        // The callback gets the current pick synchronously, before the dismissal below.
        callbackTopicSelected(viewModel.newSelectedTopic)

        // Save selected topic after 200ms
        Handler(Looper.getMainLooper()).postDelayed (
            {
                // The topic is read when the delayed task runs, not when Done was tapped, from the
                // shared view model, which outlives the dismissed sheet.
                bus.post(SaveSelectedTopicEvent(viewModel.newSelectedTopic))
            },
            200
        )
        dismiss()
    }

    private fun onBackClicked() {
        dismiss()
    }

    private fun observeLoadingState() {
        // The host activity must be a MainActivity or the casts below throw; other loading states
        // are ignored.
        viewModel.loadingState.observe(viewLifecycleOwner) { loadingState ->
            when (loadingState) {
                is LoadingState.Loading -> {
                    (requireActivity() as MainActivity).showBaseLoading()
                }
                is LoadingState.OnIdle -> {
                    (requireActivity() as MainActivity).hideBaseLoading()
                }
                else -> {

                }

            }
        }
    }

    private fun observeCreateChannelState() {
        viewModel.raftTopicsState.observe(viewLifecycleOwner) {
            handleState(it)
        }
    }

    private fun handleState(state: RaftTopicsState) {
        when (state) {
            RaftTopicsState.OnIdle -> {}
            is RaftTopicsState.OnTopicsNextPageReceived -> onRaftTopicsNextPagedReceived(state.topics)
            is RaftTopicsState.OnTopicsReceived -> onRaftTopicsReceived(state.topics)
        }
    }

    private fun onRaftTopicsReceived(topics: List<Topic>) {
        adapter = RaftTopicsAdapter(
            isOptional,
            topics as MutableList<Topic>,
            viewModel.getSelectedTopicId(),
            onTopicSelected = {
                onTopicSelected(it)
            }
        )
        binding.topicsList.adapter = adapter
        viewModel.setIdle()
    }

    private fun onTopicSelected(topic: Topic) {
        viewModel.setNewSelectedTopic(topic)
    }

    private fun onRaftTopicsNextPagedReceived(topics: List<Topic>) {
        adapter.addTopics(topics)
        viewModel.setIdle()
    }

    private fun initWithSelectedTopic(topicId: Int) {
        viewModel.setSelectedTopicId(topicId)
    }
}
