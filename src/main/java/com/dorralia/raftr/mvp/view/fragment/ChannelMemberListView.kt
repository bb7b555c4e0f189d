/*
 * Runs the member management screen for a raft or a room: a toolbar subtitle, a list of admins, a
 * list of members, and the invite, back, search and sort controls. User actions are not acted on
 * in this class; each is posted on the bus as an event. Data comes in through showAdmins,
 * showMembers and addMembers. The admin list is rebuilt on every call, while the member list is
 * created once and then appended to until resetAdapters or clearAdapter drops it.
 */
package com.dorralia.raftr.mvp.view.fragment

import com.dorralia.raftr.adapters.ChannelMemberAdapter
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentMemberManagementListBinding
import com.dorralia.raftr.events.LoadMoreAllMembers
import com.dorralia.raftr.events.SearchAllMembers
import com.dorralia.raftr.events.home.NavigateBackEvent
import com.dorralia.raftr.events.members.OpenSortDialogEvent
import com.dorralia.raftr.events.raftinfo.InvitePeopleClickEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.views.EndlessNestedScrollViewScrollListener

/**
 * ChannelMemberList section view.
 */
class ChannelMemberListView(fragment: BaseFragment,
                            private val binding: FragmentMemberManagementListBinding): BaseFragmentView(fragment, binding) {

    private var adminAdapter: ChannelMemberAdapter? = null
    private var memberAdapter: ChannelMemberAdapter? = null
    private var query: String? = null

    /**
     * The listeners are wired at construction, so they work before either init overload sets the
     * subtitle.
     */
    init {
        ThemeUtils.setBackgroundTintListColor(binding.inviteMembers, ColorHelper.getPrimaryColor())
        binding.backContainer.setOnClickListener { BusProvider.getInstance().post(NavigateBackEvent()) }
        binding.inviteMembers.setOnClickListener { BusProvider.getInstance().post(InvitePeopleClickEvent()) }
        binding.search.setSearchCallback { searchMembers(it) }
        // Each call to onLoadMore from the endless scroll listener posts one LoadMoreAllMembers
        // event.
        binding.nestedScroll.setOnScrollChangeListener(object: EndlessNestedScrollViewScrollListener() {
            override fun onLoadMore() {
                bus.post(LoadMoreAllMembers())
            }
        })
        binding.sortByButton.setOnClickListener { onSortByClicked() }
    }

    fun init(raft: Raft) {
        binding.toolbarSubtitle.text = raft.name
    }

    fun init(room: Room) {
        binding.toolbarSubtitle.text = ChatUtils.getChatRoomName(room)
    }

    fun resetAdapters() {
        adminAdapter = null
        memberAdapter = null
    }

    fun showAdmins(admins: List<Profile>, isAdmin: Boolean, raft: Raft?, restrictedMembers: List<Profile>?) {
        adminAdapter = ChannelMemberAdapter(activity, admins, restrictedMembers, isAdmin)
        // With a null raft, null is passed as the rank.
        adminAdapter!!.setMyRank(raft?.myRank)
        binding.adminsRecycler.adapter = adminAdapter
    }

    fun showMembers(members: List<Profile>?, isAdmin: Boolean, raft: Raft?, restrictedMembers: List<Profile>?) {
        // If an adapter already exists, the members and restrictedMembers arguments are not used:
        // only the rank is refreshed and the same adapter is attached again. Call resetAdapters or
        // clearAdapter first to show a new list.
        if(memberAdapter == null)
            memberAdapter = ChannelMemberAdapter(activity, members, restrictedMembers, isAdmin)
        memberAdapter?.setMyRank(raft?.myRank)
        binding.membersRecycler.adapter = memberAdapter
    }

    /**
     * Does nothing when no member adapter exists yet or after it was cleared.
     */
    fun addMembers(members: List<Profile>?) {
        memberAdapter?.add(members)
    }

    private fun searchMembers(query: String) {
        // The query is stored and then forwarded as SearchAllMembers, and matching members come
        // back through the show methods.
        this.query = query
        BusProvider.getInstance().post(SearchAllMembers(query))
    }

    fun clearAdapter() {
        // Only the member list is dropped, while the admin adapter stays in place.
        this.memberAdapter = null
    }

    private fun onSortByClicked() {
        bus.post(OpenSortDialogEvent())
    }

    companion object {
        const val RED_LIMIT = 100
        const val YELLOW_LIMIT = 60
    }
}
