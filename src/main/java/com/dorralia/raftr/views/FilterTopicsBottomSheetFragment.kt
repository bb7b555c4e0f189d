/*
 * Hosts a list of checkable topics that grows as the user scrolls. The scroll listener calls
 * callbackLoadMore near the end of the list, and the host answers by calling addTopics with the
 * next page. The fragment keeps its own topics list, which the adapter is built from, and adds
 * each page after dropping topics already present. Done reads the adapter's selected ids and
 * filter name, passes them to callbackDone and closes; close only closes.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.CheckableBigTopicAdapter
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Topics to filter a feed by, loaded page by page ([callbackLoadMore] asks for the next page,
 * which arrives through [addTopics]). Done hands the checked ids and a label to [callbackDone].
 */
class FilterTopicsBottomSheetFragment(
    private val selectedIds: List<String>?,
    private val callbackLoadMore: () -> Unit,
    private val callbackDone: (List<String>?, String?) -> Unit,
) : BottomSheetDialogFragment() {
    private val topics = mutableListOf<Topic>()
    /**
     * Nullable so that addTopics, which the host may call before the view exists or after it is
     * gone, then only updates the list.
     */
    private var adapter: CheckableBigTopicAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_filter_topics_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = view.findViewById<RecyclerView>(R.id.fragment_filter_topics_recycler)
        val doneButton = view.findViewById<TextView>(R.id.done_button)
        ThemeUtils.setTextColor(doneButton, ColorHelper.getPrimaryColor())

        // selectedIds pre-checks topics from an earlier filter. The third argument is a no-op
        // click handler.
        val topicAdapter = CheckableBigTopicAdapter(requireContext(), topics, { }, selectedIds)
        adapter = topicAdapter
        recycler.adapter = topicAdapter
        recycler.addOnScrollListener(object : EndlessRecyclerViewScrollListener(recycler.layoutManager) {
            override fun onLoadMore() = callbackLoadMore()
        })

        doneButton.setOnClickListener {
            callbackDone(topicAdapter.selectedIds, topicAdapter.filterName)
            dismiss()
        }
        view.findViewById<View>(R.id.close_button).setOnClickListener { dismiss() }
    }

    override fun onDestroyView() {
        // Cleared so that a page arriving after the view is destroyed does not reach the old
        // adapter.
        adapter = null
        super.onDestroyView()
    }

    /** Shows another page of topics (the first page when the sheet was just opened). */
    fun addTopics(more: List<Topic>) {
        // Deduplicates by pk. If the list already holds pk 7 and a page brings 7 and 8, only 8 is
        // added, so overlapping pages do not repeat rows.
        val fresh = more.filter { new -> topics.none { it.pk == new.pk } }
        topics.addAll(fresh)
        adapter?.addTopics(fresh)
    }
}
