/*
 * Lists a raft's join requests or its pending invites, as chosen by the mode argument, and pages
 * through them while the user scrolls. load fetches one page at a time, and the loading and
 * hasMore flags keep at most one request outstanding and stop once a response has no next link.
 * Each page goes to RaftJoinRequestsView. A remind-all event from the bus sends one reminder
 * request while the fragment is started. onDestroyView resets the paging state so a recreated view
 * starts again at page 1.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftRequest
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentRaftJoinRequestsBinding
import com.dorralia.raftr.events.joinrequests.RemindAllEvent
import com.dorralia.raftr.mvp.view.fragment.RaftJoinRequestsView
import com.dorralia.raftr.utils.BusProvider
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

/**
 * The requests to join a raft (`mode` 1) or its pending invites (`mode` 2, with a button to remind
 * them all), paged as the list scrolls.
 */
class RaftJoinRequestsFragment : BaseFragment() {

    private var binding: FragmentRaftJoinRequestsBinding? = null
    private var requestsView: RaftJoinRequestsView? = null
    override val viewModel: BaseViewModel? = null
    private val disposables = CompositeDisposable()
    /**
     * The next page to ask for, starting at 1; only a successful response advances it.
     */
    private var page = 1
    private var hasMore = true
    /**
     * True while a page request is outstanding. It stops the many scroll callbacks from firing
     * duplicate loads.
     */
    private var loading = false

    private val raft: Raft? get() = arguments?.getSerializableCompat("raft", Raft::class.java)
    /**
     * Missing arguments and a missing mode both give 1, the join-request list.
     */
    private val mode: Int get() = arguments?.getInt("mode", 1) ?: 1

    override fun getPageName(): String = if (mode == 2) "Raft Pending Invites" else "Raft Join Requests"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentRaftJoinRequestsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        // With no raft argument, no view is set up and nothing loads.
        val raft = raft ?: return
        requestsView = RaftJoinRequestsView(this, binding).also { it.initView(raft, mode) }
        val manager = LinearLayoutManager(requireContext())
        binding.requestsList.layoutManager = manager
        binding.requestsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Fires when the last visible row is within three of the end. With 20 rows, for
                // example, reaching position 17 triggers a load. This runs on every scroll, and
                // load's own checks drop the repeats.
                if (manager.findLastVisibleItemPosition() >= manager.itemCount - 3) load()
            }
        })
        load()
        trackPageViewed()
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
        // Clearing disposes any request in flight, so its onNext never clears loading. That is why
        // the flags are reset by hand for the next view.
        disposables.clear()
        loading = false
        page = 1
        hasMore = true
        super.onDestroyView()
    }

    private fun load() {
        val raft = raft ?: return
        if (!hasMore || loading) return
        loading = true
        val api = RaftrApiService.getInstance()
        // Pending invites take the raft pk as it is, while join requests take it as a String.
        val source = if (mode == 2) api.getRaftPendingInvites(raft.pk, page, LIMIT)
        else api.getRaftJoinRequests(raft.pk.toString(), page, LIMIT)
        disposables.add(source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<RaftRequest>>() {
                override fun onNext(result: PagedResult<RaftRequest>) {
                    loading = false
                    // A response without a next link marks the last page, and later scrolls then
                    // do nothing.
                    hasMore = result.links.next != null
                    // page advances only after a successful response. The page's rows are passed
                    // on their own, together with the total count.
                    page++
                    requestsView?.showJoinRequests(result.count, raft, result.result)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Only loading is cleared and page stays the same, so the next scroll asks for
                    // the same page again.
                    loading = false
                }
            }))
    }

    @Subscribe
    fun onRemindAll(event: RemindAllEvent) {
        val raft = raft ?: return
        // Success only notifies the view; failures go to the base observer alone.
        disposables.add(RaftrApiService.getInstance().remindRaftInvites(raft.pk)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    requestsView?.remindAllSuccess()
                }
            }))
    }

    fun onNavigationBack() {
        findNavController().popBackStack()
    }

    companion object {
        /**
         * The page size for both list kinds.
         */
        private const val LIMIT = 20
    }
}
