/*
 * Keeps its own copy of the requests and shows each with an approve and a decline button. Each
 * button sends its API call on the io scheduler. Once the server answers, the request is removed
 * from the list on the main thread; nothing else removes or refreshes a row. Neither observer
 * overrides onError, so a failed call goes to CustomDisposableObserver's handling and leaves the
 * row in place.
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
import com.dorralia.raftr.api.entities.ChatRoomRequest
import com.dorralia.raftr.databinding.ItemProfileRowBinding
import com.dorralia.raftr.utils.loadUsingSharp
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

/**
 * Requests to join a channel (or, for [requestType] 2, suggestions to add someone). Approving
 * admits the requester to the channel, declining deletes the request; either removes the row.
 */
class ChannelRequestsAdapter(
    private val context: Context,
    requests: List<ChatRoomRequest>,
    private val requestType: Int,
) : RecyclerView.Adapter<ChannelRequestsAdapter.RequestViewHolder>() {
    private val requests = requests.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RequestViewHolder(ItemProfileRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: RequestViewHolder, position: Int) {
        val request = requests[position]
        with(holder.binding) {
            loadUsingSharp(request.user?.profileImage?.url, userImage, R.dimen.sharp_square_profile_size, context)
            userName.text = request.user?.name
            // The subtitle is hidden in every row, so a request shows only the requester's picture
            // and name.
            userSubtitle.visibility = View.GONE
            checkbox.visibility = View.GONE
            actionButton.setText(R.string.approve)
            secondaryButton.setText(R.string.decline)
            actionButton.setOnClickListener { approve(request) }
            secondaryButton.setOnClickListener { decline(request) }
        }
    }

    override fun getItemCount() = requests.size

    fun add(more: List<ChatRoomRequest>) {
        val start = requests.size
        requests.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    private fun approve(request: ChatRoomRequest) {
        // Approval is addressed by the request's numeric pk; only the arrival of the response body
        // matters, not its content.
        RaftrApiService.getInstance()
            .approveChannelRequest(request.pk)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<okhttp3.ResponseBody>() {
                // Runs on the main thread, so the list change and its notify happen there
                // together.
                override fun onNext(t: okhttp3.ResponseBody) = remove(request)
            })
    }

    private fun decline(request: ChatRoomRequest) {
        // Declining cancels the request through its pk as a string; any Response, whatever its
        // status, removes the row.
        RaftrApiService.getInstance()
            .cancelRequest(request.pk.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Response<Void>>() {
                override fun onNext(t: Response<Void>) = remove(request)
            })
    }

    private fun remove(request: ChatRoomRequest) {
        // Looked up by equality rather than by the bound position, since rows above may have been
        // removed while the call ran; a request already gone is ignored.
        val index = requests.indexOf(request)
        if (index >= 0) {
            requests.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    class RequestViewHolder(val binding: ItemProfileRowBinding) : RecyclerView.ViewHolder(binding.root)
}
