/*
 * Lists the user's private groups followed by people in one multiple-choice list, and keeps what
 * was picked in presenter. search runs once when the view is created, with no query, and again for
 * each SearchPeople bus event that arrives between onStart and onStop. Its zipped results replace
 * rooms and people, and showItems then rebuilds the adapter and restores the check marks from
 * presenter. Clicks go through onItemClicked, which keeps the pick to either one group or a set of
 * people. It then tells the parent fragment or posts a tab-bar event, and redraws the list.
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
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.events.privategroups.HideTabBar
import com.dorralia.raftr.events.privategroups.SearchPeople
import com.dorralia.raftr.events.privategroups.ShowTabBar
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.EntityUtils
import com.squareup.otto.Subscribe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

/**
 * Picks people to message (several make a group), or one of the user's private groups. With a
 * raft pk only the raft's members are listed and no groups.
 */
class CreateMessagePeopleFragment : Fragment() {

    /** What is picked: people, or else one existing group. */
    class Selection {
        /**
         * Matched by pk rather than by identity, so a profile from a later search still counts as
         * picked.
         */
        val selectedProfiles: MutableList<Profile> = mutableListOf()
        /**
         * Clicking a person sets this back to null, and clicking a group clears selectedProfiles,
         * so after any click at most one kind of pick is held.
         */
        var selectedRoom: Room? = null
    }

    /**
     * The source of truth for the check marks, which showItems reapplies after every rebuild of
     * the adapter.
     */
    val presenter = Selection()
    private val disposables = CompositeDisposable()
    /**
     * Rooms take the first list positions and people follow them, so a person's list position is
     * rooms.size plus their index in people.
     */
    private val rooms = mutableListOf<Room>()
    private val people = mutableListOf<Profile>()
    private var list: ListView? = null
    /**
     * containsKey is needed because Bundle.getInt returns 0 for a missing key. Without the
     * argument this is null, which selects the mode that includes groups.
     */
    private val raftPk: Int? get() = arguments?.takeIf { it.containsKey("raft_pk") }?.getInt("raft_pk")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(requireContext()).apply {
            choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
            setOnItemClickListener { _, _, position, _ -> onItemClicked(position) }
            // Kept so showItems can reach the view from async callbacks; onDestroyView sets it
            // back to null.
            list = this
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first load uses a null query.
        search(null)
    }

    override fun onStart() {
        super.onStart()
        // Registering only while started means SearchPeople events posted while the fragment is
        // stopped are not received.
        BusProvider.register(this)
    }

    override fun onStop() {
        BusProvider.unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        // Disposes in-flight searches so their results are not applied after the view is gone.
        disposables.clear()
        list = null
        super.onDestroyView()
    }

    @Subscribe
    fun onSearchPeople(event: SearchPeople) = search(event.query)

    private fun search(query: String?) {
        val api = RaftrApiService.getInstance()
        val raftPk = raftPk
        // In raft mode people come from that raft's member search; otherwise from searchUsersPMG.
        // Only page 1, with at most LIMIT (50) results, is requested.
        val peopleSource = if (raftPk != null) api.searchUsers(raftPk, null, query, 1, LIMIT)
        else api.searchUsersPMG(null, query, 1, LIMIT)
        // In raft mode a single empty PagedResult stands in for rooms, so zip still emits once,
        // with no groups.
        val roomsSource: Observable<PagedResult<Room>> = if (raftPk != null) Observable.just(PagedResult())
        else api.searchPMG(query, 1, LIMIT, null)
        // zip waits for one result from each source and pairs them, so the list only changes when
        // both requests have answered.
        disposables.add(Observable.zip(roomsSource, peopleSource,
            BiFunction<PagedResult<Room>, PagedResult<Profile>, Pair<List<Room>, List<Profile>>> { r, p -> r.result to p.result })
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Pair<List<Room>, List<Profile>>>() {
                override fun onNext(result: Pair<List<Room>, List<Profile>>) {
                    rooms.clear()
                    rooms.addAll(result.first)
                    people.clear()
                    // Profiles without a pk are dropped because selection and check state are
                    // matched by pk.
                    people.addAll(result.second.filter { it.pk != null })
                    showItems()
                }
            }))
    }

    private fun showItems() {
        val list = list ?: return
        // A room shows its name unless that is null or empty, in which case a name built from its
        // member preview is used. A person shows fullName, then name, then an empty label.
        val labels = rooms.map { it.name?.takeIf(String::isNotEmpty) ?: EntityUtils.getGroupRoomName(it.memberPreview) } +
            people.map { it.fullName ?: it.name ?: "" }
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice, labels)
        // Rechecks the group whose pk matches the selected room, and unchecks all others.
        rooms.forEachIndexed { i, room -> list.setItemChecked(i, room.pk == presenter.selectedRoom?.pk) }
        people.forEachIndexed { i, p ->
            list.setItemChecked(rooms.size + i, presenter.selectedProfiles.any { it.pk == p.pk })
        }
    }

    /**
     * Example: with 3 rooms, position 1 is rooms[1] and position 4 is people[1].
     */
    private fun onItemClicked(position: Int) {
        if (position < rooms.size) {
            val room = rooms[position]
            presenter.selectedProfiles.clear()
            // Clicking the already selected group unselects it. The parent is then told the room's
            // name and whether a group is now selected.
            presenter.selectedRoom = if (presenter.selectedRoom?.pk == room.pk) null else room
            (parentFragment as? CreateMessageFragment)?.onSelectionChanged(room.name, presenter.selectedRoom != null)
        } else {
            val person = people[position - rooms.size]
            presenter.selectedRoom = null
            // removeAll returns true when the person was already picked, so one click toggles them
            // off and the next adds them back.
            if (!presenter.selectedProfiles.removeAll { it.pk == person.pk }) presenter.selectedProfiles.add(person)
            val selected = presenter.selectedProfiles.toList()
            // ShowTabBar is posted when no one is picked and HideTabBar when someone is. Each
            // carries a copy of the picks, so later changes do not alter the event.
            BusProvider.getInstance().post(if (selected.isEmpty()) ShowTabBar(selected) else HideTabBar(selected))
        }
        // Redrawn so the check marks reflect the cleared room or profiles, not just the clicked
        // row.
        showItems()
    }

    companion object {
        private const val LIMIT = 50

        fun newInstance() = CreateMessagePeopleFragment()

        /**
         * Stores the raft pk, which switches search to that raft's members and hides groups.
         */
        fun newInstance(raftPk: Int) = CreateMessagePeopleFragment().apply {
            arguments = Bundle().apply { putInt("raft_pk", raftPk) }
        }
    }
}
