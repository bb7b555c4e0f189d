/*
 * Shows the user's rafts as a single-choice list and returns the chosen one to the hosting
 * activity. loadPage walks every page of the user's rafts into rafts, keeping only rafts that are
 * neither frozen nor restricted, and showRafts filters them by query into shown and rebuilds the
 * adapter. Bus events supply the search query and the save command; a row tap sets selected and
 * tells a parent CreateMessageFragment.
 */
package com.dorralia.raftr.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.events.createmessage.SaveSelectedRaftEvent
import com.dorralia.raftr.events.createmessage.SearchRaftsEvent
import com.dorralia.raftr.fragments.CreateMessageFragment
import com.dorralia.raftr.utils.BusProvider
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Picks the raft a post, event, list or announcement goes to, among the user's rafts. Saving
 * hands the raft back to the composer as the activity result ("raft_info_data", and "raft" with
 * guest_type "raft").
 */
class RaftSelectionFragment : Fragment() {

    private val disposables = CompositeDisposable()
    private val rafts = mutableListOf<Raft>()
    /**
     * The filtered rafts in adapter order; item clicks index into it, so it must be replaced
     * whenever the adapter is.
     */
    private var shown = listOf<Raft>()
    private var selected: Raft? = null
    private var query: String? = null
    private var list: ListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(requireContext()).apply {
            choiceMode = AbsListView.CHOICE_MODE_SINGLE
            // Passes the raft name and true to onSelectionChanged on the parent only when the
            // parent is a CreateMessageFragment.
            setOnItemClickListener { _, _, position, _ ->
                selected = shown[position]
                (parentFragment as? CreateMessageFragment)?.onSelectionChanged(selected?.name, true)
            }
            list = this
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadPage(1)
    }

    override fun onStart() {
        super.onStart()
        BusProvider.register(this)
    }

    override fun onStop() {
        BusProvider.unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        disposables.clear()
        // Cleared so showRafts stops drawing once the view is gone; requests are cleared first so
        // no callback follows.
        list = null
        super.onDestroyView()
    }

    private fun loadPage(page: Int) {
        disposables.add(RaftrApiService.getInstance().getMyRafts(page)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Raft>>() {
                override fun onNext(result: PagedResult<Raft>) {
                    rafts.addAll(result.result.filter { !it.isFrozen && !it.isRestricted })
                    showRafts()
                    // Each page requests the next until the server gives no next link, so every
                    // raft ends up in rafts, with the list redrawn after each page.
                    if (result.links.next != null) loadPage(page + 1)
                }
            }))
    }

    private fun showRafts() {
        val list = list ?: return
        val q = query
        // A case-insensitive substring match: query "row" keeps a raft named "Rowing Club"; a raft
        // with a null name never matches a non-blank query.
        shown = if (q.isNullOrBlank()) rafts.toList() else rafts.filter { it.name?.contains(q, ignoreCase = true) == true }
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice, shown.map { it.name })
        // The selection is kept by pk, so it stays checked after the list is filtered or grows,
        // and shows unchecked while it is filtered out.
        val index = shown.indexOfFirst { it.pk == selected?.pk }
        if (index >= 0) list.setItemChecked(index, true)
    }

    @Subscribe
    fun onSearchRafts(event: SearchRaftsEvent) {
        query = event.query
        showRafts()
    }

    @Subscribe
    fun onSaveSelectedRaft(event: SaveSelectedRaftEvent) {
        // Nothing is saved when no raft has been picked or the fragment is detached.
        val raft = selected ?: return
        val activity = activity ?: return
        activity.setResult(Activity.RESULT_OK, Intent().apply {
            putExtra("raft_info_data", raft)
            putExtra("raft", raft)
            putExtra("guest_type", "raft")
        })
        activity.finish()
    }

    companion object {
        fun newInstance(isNewEvent: Boolean, isRegularPost: Boolean, isAnnouncement: Boolean, listType: Int?, aliasToken: String?) =
            RaftSelectionFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("is_new_event", isNewEvent)
                    putBoolean("is_regular_post", isRegularPost)
                    putBoolean("is_announcement", isAnnouncement)
                    listType?.let { putInt("new_list_type", it) }
                    putString("token", aliasToken)
                }
            }
    }
}
