/*
 * Shows rows of raft requests, each with the user's picture and name and the request message as
 * subtitle when present. Approve and Decline buttons appear only after setCanAcceptRequest(true)
 * and when mode is not 2. Approve calls inviteToRaft with the request's raft and user, and Decline
 * calls cancelJoinRaftRequest with the request pk. Both go through send, which removes that
 * request's row on success. Tapping the row posts ProfileClicked for the user, if there is one.
 */
package com.dorralia.raftr.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.RaftRequest
import com.dorralia.raftr.databinding.ItemProfileRowBinding
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.loadUsingSharp
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

/**
 * Requests to join a raft (or, in [mode] 2, pending invites). While requests may be handled,
 * approving invites the requester into the raft and declining deletes the request; either
 * removes the row.
 */
class RaftJoinRequestsAdapter(
    private val context: Context,
    requests: List<RaftRequest>?,
    private val mode: Int,
) : RecyclerView.Adapter<RaftJoinRequestsAdapter.RequestViewHolder>() {
    /**
     * A copy of the passed list, with null giving none; rows are appended by addRequests and
     * removed by send.
     */
    private val requests = requests.orEmpty().toMutableList()
    /**
     * False until setCanAcceptRequest is called, so the buttons stay hidden on the first bind.
     */
    private var canAcceptRequest = false

    fun setCanAcceptRequest(canAccept: Boolean) {
        canAcceptRequest = canAccept
        // Every row's buttons depend on this flag, so all rows are rebound.
        notifyDataSetChanged()
    }

    fun addRequests(more: List<RaftRequest>?) {
        val fresh = more.orEmpty()
        val start = requests.size
        requests.addAll(fresh)
        // Null or empty input notifies an empty range and changes nothing.
        notifyItemRangeInserted(start, fresh.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RequestViewHolder(ItemProfileRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: RequestViewHolder, position: Int) {
        val request = requests[position]
        val user = request.user
        with(holder.binding) {
            loadUsingSharp(user?.profileImage?.url, userImage, R.dimen.sharp_square_profile_size, context)
            userName.text = user?.name
            // Visibility and text are both set on each bind, as recycled rows still hold the
            // previous request's values.
            userSubtitle.visibility = if (request.message.isNullOrEmpty()) View.GONE else View.VISIBLE
            userSubtitle.text = request.message
            checkbox.visibility = View.GONE
            // Example: with canAcceptRequest true, mode 1 shows both buttons; mode 2 hides them
            // whatever the flag.
            val actions = if (canAcceptRequest && mode != PENDING_INVITES) View.VISIBLE else View.GONE
            actionButton.visibility = actions
            secondaryButton.visibility = actions
            actionButton.setText(R.string.approve)
            secondaryButton.setText(R.string.decline)
            actionButton.setOnClickListener { approve(request) }
            secondaryButton.setOnClickListener { decline(request) }
            root.setOnClickListener {
                user?.let { BusProvider.getInstance().post(ProfileClicked(it.pk, it.name, it.profileImage?.url)) }
            }
        }
    }

    override fun getItemCount() = requests.size

    private fun approve(request: RaftRequest) {
        // A request without a raft pk or a user pk is ignored, and no call is made.
        val raftPk = request.raft?.pk ?: return
        val userPk = request.user?.pk ?: return
        // Approval is sent as an invite of this one user into the request's raft.
        send(request, RaftrApiService.getInstance().inviteToRaft(raftPk.toString(), listOf(userPk)))
    }

    private fun decline(request: RaftRequest) =
        send(request, RaftrApiService.getInstance().cancelJoinRaftRequest(request.pk.toString()))

    private fun send(request: RaftRequest, call: io.reactivex.Observable<ResponseBody>) {
        // On failure onNext is not called, so the row stays, and the error goes to
        // CustomDisposableObserver's own handling.
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(t: ResponseBody) {
                    // The index is looked up when the response arrives, not at tap time, since
                    // earlier removals may have shifted rows; a request no longer in the list
                    // leaves the adapter unchanged.
                    val index = requests.indexOf(request)
                    if (index >= 0) {
                        requests.removeAt(index)
                        // Only that row is notified, so the other rows keep their views.
                        notifyItemRemoved(index)
                    }
                }
            })
    }

    class RequestViewHolder(val binding: ItemProfileRowBinding) : RecyclerView.ViewHolder(binding.root)

    private companion object {
        /**
         * The mode value in which the approve and decline buttons are never shown.
         */
        const val PENDING_INVITES = 2
    }
}
