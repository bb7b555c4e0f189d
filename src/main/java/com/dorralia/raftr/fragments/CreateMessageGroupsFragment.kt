/*
 * Shows a single-choice list of channels that searchRooms finds in the user's active community and
 * records the one tapped. A search with no query runs when the view is created, and SearchGroups
 * events rerun it while the fragment is started and registered on the bus. Each result replaces
 * the room list, keeps the earlier pick only if it still appears, and rebuilds the adapter; a tap
 * stores the room in presenter and tells a CreateMessageFragment parent about it.
 */
package com.dorralia.raftr.fragments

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
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.events.privategroups.SearchGroups
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.android.inject

/** Picks one channel of the rafts of the user's active community to write in. */
class CreateMessageGroupsFragment : Fragment() {

    /** The channel picked, if any. */
    class Selection {
        /**
         * Null until a row is tapped, and reset to null when a search no longer returns it.
         */
        var selected: Room? = null
    }

    /**
     * Other code reads the pick through presenter.selected; it lives as long as this fragment
     * instance.
     */
    val presenter = Selection()
    private val disposables = CompositeDisposable()
    private val rooms = mutableListOf<Room>()
    private var list: ListView? = null
    private val raftrData: RaftrData by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(requireContext()).apply {
            choiceMode = AbsListView.CHOICE_MODE_SINGLE
            setOnItemClickListener { _, _, position, _ -> onItemClicked(position) }
            // The view keeps a reference so search results can fill the list later; it is cleared
            // in onDestroyView.
            list = this
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An initial search with a null query fills the list before any SearchGroups event.
        search(null)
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
        list = null
        super.onDestroyView()
    }

    @Subscribe
    fun onSearchGroups(event: SearchGroups) = search(event.query)

    private fun search(query: String?) {
        // A missing profile or community sends null as the community pk.
        val communityPk = raftrData.ownProfile?.activeCommunity?.pk
        disposables.add(RaftrApiService.getInstance().searchRooms(query, 1, LIMIT, null, communityPk)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Room>>() {
                override fun onNext(result: PagedResult<Room>) {
                    rooms.clear()
                    // Rooms without a raft are dropped, so every row has a raft name to show.
                    rooms.addAll(result.result.filter { it.raft != null })
                    // The pick is matched by pk in the new results: with pk 7 picked, a search
                    // that no longer returns 7 sets selected to null.
                    presenter.selected = rooms.firstOrNull { it.pk == presenter.selected?.pk }
                    // If the view is gone, the data is still updated but nothing is drawn.
                    val list = list ?: return
                    list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice,
                        rooms.map { "${it.raft?.name} · ${it.name}" })
                    // A fresh adapter starts with no row checked, so the kept pick is checked
                    // again at its new index.
                    presenter.selected?.let { list.setItemChecked(rooms.indexOf(it), true) }
                }
            }))
    }

    private fun onItemClicked(position: Int) {
        // position indexes rooms, which matches the adapter built from it; only a
        // CreateMessageFragment parent is told.
        presenter.selected = rooms[position]
        (parentFragment as? CreateMessageFragment)?.onSelectionChanged(rooms[position].name, true)
    }

    companion object {
        /**
         * One page of 50 rooms per search; later pages are not requested.
         */
        private const val LIMIT = 50

        fun newInstance() = CreateMessageGroupsFragment()
    }
}
