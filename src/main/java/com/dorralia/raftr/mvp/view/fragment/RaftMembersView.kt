/*
 * Backs a raft or chat-room members screen: it wires the toolbar, search box, endless scroll,
 * pull-to-refresh, invite and sort controls, and most of them only post an event on the bus rather
 * than loading data themselves. Loaded data comes back through setMembers and setAdmins. The
 * nullable adapter is the shared state that tells a fresh list from a further page: search,
 * refresh and clearAdapter null it, so the next setMembers builds a new adapter that replaces the
 * list, while later calls append. One initView overload fills the header for a raft or a room.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.MembersFollowAdapter
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentRaftMembersBinding
import com.dorralia.raftr.events.members.LoadMoreMembersEvent
import com.dorralia.raftr.events.members.OpenSortDialogEvent
import com.dorralia.raftr.events.members.RefreshMembersEvent
import com.dorralia.raftr.events.members.SearchRaftMembersEvent
import com.dorralia.raftr.events.raftinfo.InvitePeopleClickEvent
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.views.EndlessNestedScrollViewScrollListener

/**
 * The fragment is force-unwrapped, so passing null throws as soon as the view is constructed.
 */
class RaftMembersView(fragment: BaseFragment?, binding: FragmentRaftMembersBinding) : BaseFragmentView(fragment!!, binding) {
    private val binding: FragmentRaftMembersBinding
    private var adapter: MembersFollowAdapter? = null

    init {
        this.binding = binding
        ThemeUtils.setBackgroundTintListColor(this.binding.inviteButton, ColorHelper.getPrimaryColor())
        this.binding.backButton.setOnClickListener { view ->
            activity.onBackPressed()
        }
        this.binding.search.setSearchCallback { query -> searchMembers(query) }
        this.binding.parentScroll.setOnScrollChangeListener(object : EndlessNestedScrollViewScrollListener() {
            override fun onLoadMore() {
                bus.post(LoadMoreMembersEvent())
            }
        })
        this.binding.raftMembersSwipe.setOnRefreshListener {
            bus.post(RefreshMembersEvent())
            // Nulling the adapter makes the next setMembers build a new list instead of appending
            // the refreshed first page to the old rows.
            adapter = null
        }
        this.binding.inviteButton.setOnClickListener { view ->
            bus.post(InvitePeopleClickEvent())
        }
        this.binding.sortByButton.setOnClickListener { view ->
            onSortByClicked()
        }
    }

    fun initView(raft: Raft, isForOnline: Boolean, hideNavBar: Boolean) {
        binding.subtitle.setText(raft.name)
        if (hideNavBar) {
            binding.raftMembersToolbar.visibility = View.GONE
        } else {
            activity.setSupportActionBar(binding.raftMembersToolbar)
            activity.supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
        // The invite button shows for an OPEN raft or when the user is leader or co-leader; a
        // plain member of a non-open raft gets it hidden.
        binding.inviteButton.visibility = if (raft.membership == Raft.MembershipType.OPEN || raft.userIsLeaderOrCoLeader()) View.VISIBLE else View.GONE
        // The flag only swaps the search hint; the member list itself is filled the same way.
        if (isForOnline) {
            binding.search.setHint(R.string.online_now)
        }
    }

    fun initView(room: Room) {
        binding.subtitle.text = ChatUtils.getChatRoomName(room)
        activity.setSupportActionBar(binding.raftMembersToolbar)
        activity.supportActionBar!!.setDisplayShowTitleEnabled(false)
        // A room with privacyLevel 1 or where the user is admin shows the invite button; a
        // non-admin in a room at any other level does not see it.
        binding.inviteButton.visibility = if (room.privacyLevel == 1 || room.isAdmin) View.VISIBLE else View.GONE
    }

    /**
     * The first call after a reset shows the container and creates the adapter from this page;
     * later calls, such as load-more pages, append. Either way the refresh spinner stops.
     */
    fun setMembers(members: MutableList<Profile>) {
        if (adapter == null) {
            binding.raftMembersContainer.visibility = View.VISIBLE
            adapter = MembersFollowAdapter(activity, members, false)
            binding.raftMembersFullRecycler.adapter = adapter
        } else {
            adapter!!.add(members)
        }
        binding.raftMembersSwipe.isRefreshing = false
    }

    fun setAdmins(admins: List<Profile>?) {
        // A null or empty list hides the whole admin section rather than showing an empty
        // recycler.
        if (admins != null && !admins.isEmpty()) {
            binding.raftMembersAdminContainer.visibility = View.VISIBLE
            binding.raftMembersAdminRecycler.layoutManager = LinearLayoutManager(activity)
            // The cast requires the caller's list to really be a MutableList. The admin adapter
            // gets true where the main list passes false.
            binding.raftMembersAdminRecycler.adapter = MembersFollowAdapter(activity, admins as MutableList<Profile>, true)
        } else {
            binding.raftMembersAdminContainer.visibility = View.GONE
        }
    }

    fun clearRefreshing() {
        binding.raftMembersSwipe.isRefreshing = false
    }

    /**
     * Call this before setMembers when the next result should replace the list rather than be
     * appended to it.
     */
    fun clearAdapter() {
        adapter = null
    }

    fun hideAdminsList() {
        binding.raftMembersAdminContainer.visibility = View.GONE
    }

    fun showAdminsList() {
        binding.raftMembersAdminContainer.visibility = View.VISIBLE
    }

    private fun onSortByClicked() {
        bus.post(OpenSortDialogEvent())
    }

    private fun searchMembers(query: String) {
        bus.post(SearchRaftMembersEvent(query))
        // Clearing the adapter lets the search results replace the current rows instead of being
        // added below them.
        adapter = null
    }
}
