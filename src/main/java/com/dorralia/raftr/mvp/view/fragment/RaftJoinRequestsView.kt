/*
 * Shows the join requests or pending invites of a raft in a RecyclerView. The header back button
 * posts NavigateBackEvent. initView stores a mode and adjusts the toolbar. showJoinRequests builds
 * the adapter on its first call with that mode, then appends on later calls. clearAdapter forces
 * the next call to build a new adapter.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.RaftJoinRequestsAdapter
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftRequest
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentRaftJoinRequestsBinding
import com.dorralia.raftr.events.home.NavigateBackEvent
import com.dorralia.raftr.events.joinrequests.RemindAllEvent

class RaftJoinRequestsView(fragment: BaseFragment, private val binding: FragmentRaftJoinRequestsBinding) :
    BaseFragmentView(fragment, binding) {

    /**
     * Created lazily by showJoinRequests. After clearAdapter it is rebuilt on the next call.
     */
    private var adapter: RaftJoinRequestsAdapter? = null

    init {
        binding.backContainer.setOnClickListener {
            bus.post(NavigateBackEvent())
        }
        with(
            object : RecyclerView.OnScrollListener() {
            }
        ) {
            binding.requestsList.addOnScrollListener(this)
        }
    }

    /**
     * The adapter captures this value when it is built, so initView must run before the first
     * showJoinRequests.
     */
    private var mode: Int = 0

    fun initView(raft: Raft, mode: Int) {
        this.mode = mode
        binding.toolbarSubtitle.text = raft.name
        // mode 2 lists pending invites
        if (mode == 2) {
            binding.toolbarTitle.text = activity.getString(R.string.pending_invites)
            with(binding.raftRemindAll) {
                visibility = View.VISIBLE
                setOnClickListener {
                    bus.post(RemindAllEvent())
                }
            }
        }
    }

    /**
     * Greys out the button, swaps its label and disables it, so reminders cannot be sent twice
     * from this screen.
     */
    fun remindAllSuccess() {
        with(binding.raftRemindAll) {
            this.setTextColor(ContextCompat.getColor(activity, R.color.grey))
            this.text = activity.getString(R.string.reminder_sent_spaced)
            this.isEnabled = false
        }
    }

    /**
     * The first call (adapter null) builds the adapter from requests and enables accepting. Later
     * calls append the new page through addRequests.
     */
    fun showJoinRequests(membersCount: Int, raft: Raft, requests: List<RaftRequest>?) {
        if (adapter == null) {
            adapter = RaftJoinRequestsAdapter(activity, requests, mode)
            adapter!!.setCanAcceptRequest(true)
            binding.requestsList.adapter = adapter!!
        } else {
            adapter!!.addRequests(requests)
        }
    }

    /**
     * This only drops the reference. The RecyclerView keeps showing the old adapter until the next
     * showJoinRequests sets a new one.
     */
    fun clearAdapter() {
        adapter = null
    }
}
