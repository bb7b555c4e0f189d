/*
 * Shows a bottom sheet of paged member profiles for either a raft or a room, chosen by which
 * constructor built it; raft takes precedence wherever both are checked. Loading starts in the
 * constructor, before any view exists, so showMembers drops a page that arrives without a binding
 * and rewinds paging, letting onViewCreated request page 1 again. Searches and scrolling to the
 * bottom go through the raftMembers and roomMembers getters, which share page, hasMore, loading
 * and one CompositeDisposable. The sheet closes on its back button or on a
 * DismissSelectMemberDialogEvent from the bus, and an optional listener is told when that happens.
 */
package com.dorralia.raftr.views

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.SelectMemberAdapter
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.MembersResult
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.databinding.FragmentMembersBottomSheetBinding
import com.dorralia.raftr.events.DismissSelectMemberDialogEvent
import com.dorralia.raftr.utils.BusProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SelectMemberBottomSheetFragment : BottomSheetDialogFragment {
    private lateinit var binding: FragmentMembersBottomSheetBinding
    /**
     * Created in every constructor and cleared only in onDestroy, so a request started before the
     * view exists keeps running through view creation.
     */
    private var compositeSubscription: CompositeDisposable
    private var adapter: SelectMemberAdapter? = null
    private var listener: MemberSelectDismissListener? = null
    private var query: String? = null
    /**
     * Next page to request; showMembers can rewind it to 1 when a page arrives with no binding.
     */
    private var page = 1
    private var hasMore = true
    /**
     * True while a request is pending; both getters return at once while it is set.
     */
    private var loading = false
    /**
     * Readable from outside but assigned only by the raft constructor; when non-null, every fetch
     * goes to the raft endpoint.
     */
    var raft: Raft? = null
        private set
    /**
     * Used only when raft is null.
     */
    private var room: Room? = null
    /**
     * Set by both argument constructors. The no-arg constructor leaves it unset, but onViewCreated
     * then dismisses before any fetch could read it.
     */
    private lateinit var ownProfile: Profile

    private fun resetPagination() {
        compositeSubscription.clear()
        loading = false
        adapter = null
        page = 1
        hasMore = true
    }

    constructor(raft: Raft?, profile: Profile) : super() {
        this.raft = raft
        ownProfile = profile
        compositeSubscription = CompositeDisposable()
        // Starts loading immediately, before onCreateView; showMembers deals with a response that
        // arrives before the binding exists.
        raftMembers
    }

    constructor(room: Room?, profile: Profile) : super() {
        this.room = room
        ownProfile = profile
        compositeSubscription = CompositeDisposable()
        roomMembers
    }

    /**
     * Used by the system when it recreates the sheet. With neither raft nor room, it closes at
     * once.
     */
    constructor() : super() {
        compositeSubscription = CompositeDisposable()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.PollDialogStyle)
    }

    override fun onStart() {
        super.onStart()
        BusProvider.getInstance().register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.getInstance().unregister(this)
    }

    override fun onDestroy() {
        // Clearing here rather than in onDestroyView lets the constructor's request outlive view
        // changes.
        compositeSubscription.clear()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog!!.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            val bottomSheet =
                d.findViewById<View>(R.id.design_bottom_sheet)!!
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
        binding = FragmentMembersBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Neither raft nor room is set, so there is nothing to list.
        if (raft == null && room == null) {
            dismiss()
            return
        }
        val layoutManager = binding.membersList.layoutManager
        binding.membersList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return
                // Load the next page once the last item becomes visible
                if (dy > 0 && linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.itemCount - 1) {
                    // A non-null raft always wins over room, matching the initial load and search.
                    if (raft != null) {
                        raftMembers
                    } else {
                        roomMembers
                    }
                }
            }
        })
        binding.search.setSearchCallback { query -> searchMembers(query) }
        binding.backButton.setOnClickListener { v -> onBackPressed() }
        // If the constructor's request is still pending, loading is true and its result will land
        // on the now-initialized binding. If that request already returned before the view
        // existed, showMembers reset page to 1 and left adapter null, so this call requests page 1
        // again.
        if (adapter == null && !loading) {
            if (raft != null) {
                raftMembers
            } else {
                roomMembers
            }
        }
    }

    private fun searchMembers(query: String) {
        this.query = query
        // A search discards pending requests and earlier rows and restarts from page 1 with the
        // new query.
        resetPagination()
        if (raft != null) {
            raftMembers
        } else {
            roomMembers
        }
    }

    private fun onBackPressed() {
        dismiss()
    }

    val raftMembers: Unit
        get() {
            // Getter used for its side effect: each read starts at most one request for the
            // current page.
            if (!hasMore || loading) {
                return
            }
            loading = true
            compositeSubscription.add(
                RaftrApiService.getInstance()
                    .getBannableRaftMembers(
                        raft!!.pk,
                        ownProfile.pk.toString(),
                        page,
                        LIMIT,
                        query
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                        override fun onError(e: Throwable) {
                            // On failure only loading is cleared, so the same page is requested
                            // again on the next trigger.
                            loading = false
                        }
                        override fun onNext(profiles: PagedResult<Profile>) {
                            loading = false
                            hasMore = profiles.links.next != null
                            page++
                            showMembers(profiles.result)
                        }
                    })
            )
        }

    private fun showMembers(result: List<Profile?>?) {
        // A page that arrives before onCreateView is dropped. For example, the constructor's page
        // 1 returns early: onNext has already moved page to 2, and this puts it back to 1 so that
        // onViewCreated reloads it.
        if (!::binding.isInitialized) {
            page = 1
            hasMore = true
            return
        }
        // A null adapter means a first page since construction or since a reset, so the list gets
        // a new adapter; otherwise rows are appended.
        if (adapter == null) {
            adapter = SelectMemberAdapter(context, result)
            binding.membersList.adapter = adapter
        } else {
            adapter!!.add(result)
        }
    }

    val roomMembers: Unit
        get() {
            if (!hasMore || loading) {
                return
            }
            loading = true
            // Sends a list holding only the own profile's pk, together with the room pk as a
            // string, the query, the page and LIMIT; the other two arguments are null.
            val profileIds = ArrayList<Int>()
            profileIds.add(ownProfile.pk)
            compositeSubscription.add(
                RaftrApiService.getInstance()
                    .searchChannelMembers(
                        room!!.pk.toString(),
                        query,
                        null,
                        profileIds,
                        null,
                        page,
                        LIMIT
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object :
                        CustomDisposableObserver<MembersResult>() {
                        override fun onError(e: Throwable) {
                            loading = false
                        }
                        override fun onNext(result: MembersResult) {
                            loading = false
                            // Same paging bookkeeping as raftMembers; the profiles come from the
                            // result field of MembersResult.
                            hasMore = result.links.next != null
                            page++
                            showMembers(result.result)
                        }
                    })
            )
        }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the superclass handles the dismissal, however it was triggered.
        if (listener != null) {
            listener!!.onDialogDismissed()
        }
    }

    fun setListener(listener: MemberSelectDismissListener?) {
        this.listener = listener
    }

    interface MemberSelectDismissListener {
        fun onDialogDismissed()
    }

    /**
     * Delivered only while the fragment is registered on the bus, between onStart and onStop.
     */
    @Subscribe
    fun onDismissSelectDialog(event: DismissSelectMemberDialogEvent) {
        dismiss()
    }

    companion object {
        /**
         * Page size used by both member requests.
         */
        private const val LIMIT = 20
    }
}
