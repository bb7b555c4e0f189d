/*
 * Lets the user tick topics for a new post in a bottom sheet, fetching topic pages one at a time
 * as the list scrolls. Each page is deduplicated by pk, kept in loadedTopics and appended to the
 * adapter. Done maps the ticked ids back to topic objects and hands them to the callback given to
 * newInstance. The page, hasMore and loading fields make sure only one request runs at a time and
 * that loading stops after the last page.
 */
package com.dorralia.raftr.newPost

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.CheckableBigTopicAdapter
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/** Picks the topics of a new post from the community's topics, loaded page by page. */
class NewPostTopicBottomSheetFragment : BaseBottomSheetDialogFragment() {

    /**
     * Both are set only through newInstance; the defaults mean no preselection and a callback that
     * does nothing.
     */
    private var selectedTopics: List<Topic> = emptyList()
    private var callbackTopicsSelected: (List<Topic>) -> Unit = {}

    /**
     * Every topic received so far, with no pk repeated. Done looks up ticked ids here.
     */
    private val loadedTopics = ArrayList<Topic>()
    private var adapter: CheckableBigTopicAdapter? = null
    private val disposables = CompositeDisposable()
    /**
     * Moves forward only on a successful response, so a failed page is asked for again on the next
     * scroll.
     */
    private var page = 1
    private var hasMore = true
    private var loading = false

    companion object {
        fun newInstance(selectedTopics: List<Topic>, callback: (List<Topic>) -> Unit) =
            NewPostTopicBottomSheetFragment().apply {
                this.selectedTopics = selectedTopics
                this.callbackTopicsSelected = callback
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_filter_topics_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = view.findViewById<RecyclerView>(R.id.fragment_filter_topics_recycler)
        val doneButton = view.findViewById<TextView>(R.id.done_button)
        ThemeUtils.setTextColor(doneButton, ColorHelper.getPrimaryColor())

        // Starts empty, with the earlier picks passed as string pks so they show ticked once
        // loaded.
        val topicAdapter = CheckableBigTopicAdapter(requireContext(), emptyList(), { }, selectedTopics.map { it.pk.toString() })
        adapter = topicAdapter
        recycler.adapter = topicAdapter
        recycler.addOnScrollListener(object : EndlessRecyclerViewScrollListener(recycler.layoutManager) {
            override fun onLoadMore() = loadTopics()
        })

        doneButton.setOnClickListener {
            // Topics picked earlier but not loaded yet stay picked.
            val ids = topicAdapter.selectedIds.toSet()
            // distinctBy keeps the first copy, so a loaded topic wins over the earlier pick. For
            // example, loaded A(1) and B(2), picked B(2) and C(9), and ticked ids {"2","9"} give B
            // from the load and C from the picks.
            val known = (loadedTopics + selectedTopics).distinctBy { it.pk }
            callbackTopicsSelected(known.filter { it.pk.toString() in ids })
            dismiss()
        }
        view.findViewById<View>(R.id.close_button).setOnClickListener { dismiss() }
        // Fetches the first page.
        loadTopics()
    }

    private fun loadTopics() {
        // Repeated scroll triggers during a request, or any after the last page, return here.
        if (!hasMore || loading) return
        loading = true
        disposables.add(
            RaftrApiService.getInstance().getFilterTopics(page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    loading = false
                    // A null next link marks the last page.
                    hasMore = result.links.next != null
                    page++
                    val fresh = result.result.filter { new -> loadedTopics.none { it.pk == new.pk } }
                    loadedTopics.addAll(fresh)
                    adapter?.addTopics(fresh)
                }, { error ->
                    loading = false
                    Timber.e(error)
                })
        )
    }

    /**
     * clear disposes any request still running, so its callback cannot touch the adapter of a
     * destroyed view. The container stays usable for later loads.
     */
    override fun onDestroyView() {
        disposables.clear()
        adapter = null
        super.onDestroyView()
    }
}
