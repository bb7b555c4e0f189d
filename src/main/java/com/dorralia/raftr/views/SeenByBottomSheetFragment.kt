/*
 * Shows paged profile lists for one message in a bottom sheet. Tab changes, searches and scrolling
 * to the bottom reset or advance one shared paging state (page, hasMore, loading, adapter). They
 * then read seenByUsers or notSeenByUsers, whose getters start the request. Each response arrives
 * on the main thread, clears loading, moves to the next page and either builds a fresh adapter or
 * appends to the current one. All pending requests sit in one CompositeDisposable, which is
 * cleared on every reset and when the view is destroyed, and an optional listener hears about
 * dismissal.
 */
package com.dorralia.raftr.views

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.adapters.SelectMemberAdapter
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.FragmentSeenByBottomSheetBinding
import com.dorralia.raftr.utils.BusProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Bottom sheet listing who has and has not seen a message, in two tabs. Each tab loads pages of
 * LIMIT and can be filtered by a search query. The first seen-by page is requested once the view
 * exists, so that an early answer has a list to fill.
 */
class SeenByBottomSheetFragment(private val message: MessageDetail? = null) : BottomSheetDialogFragment() {
    /**
     * Set in onCreateView and never nulled afterwards; every use dereferences it with !!.
     */
    private var binding: FragmentSeenByBottomSheetBinding? = null
    /**
     * Holds every pending request; clear() is used rather than dispose(), so the same container
     * keeps accepting new requests after a reset.
     */
    private var compositeSubscription = CompositeDisposable()
    private var listener: MemberSelectDismissListener? = null
    private var adapter: SelectMemberAdapter? = null
    /**
     * Null or empty means unfiltered; only a search changes it, so a filter stays in force when
     * the user switches tabs.
     */
    private var query: String? = null
    /**
     * Next page to request, starting at 1; it advances only after a page has been shown.
     */
    private var page = 1
    /**
     * Becomes false when a response carries no next link, which blocks further fetches until
     * resetPagination.
     */
    private var hasMore = true
    /**
     * True from the start of a request until its onNext or onError, so repeated scroll events
     * cannot start overlapping requests.
     */
    private var loading = false

    /**
     * Clearing disposes the pending request without running its callbacks, so loading would
     * otherwise stay true and block every later fetch. A null adapter makes the next showUsers
     * build a new adapter that replaces the list instead of appending to it.
     */
    private fun resetPagination() {
        compositeSubscription.clear()
        loading = false
        adapter = null
        page = 1
        hasMore = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DialogFragment needs the style set before it creates its dialog, hence onCreate.
        setStyle(STYLE_NORMAL, R.style.PollDialogStyle)
    }

    override fun onStart() {
        super.onStart()
        // The sheet is registered on the bus only between onStart and onStop.
        BusProvider.getInstance().register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.getInstance().unregister(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Opens the sheet fully expanded as soon as it is shown, instead of at its peek height.
        dialog!!.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            val bottomSheet =
                d.findViewById<View>(R.id.design_bottom_sheet)!!
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
        binding = FragmentSeenByBottomSheetBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has no message, so it closes at once.
        if (message == null) {
            dismiss()
            return
        }
        val layoutManager = binding!!.usersList.layoutManager
        binding!!.usersList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The layout manager is read once, and the cast is retried on each scroll; a list
                // without a LinearLayoutManager never pages.
                val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return
                // Load the next page once the last item becomes visible
                if (dy > 0 && linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.itemCount - 1) {
                    // With 20 rows loaded, a downward scroll that brings position 19 into view
                    // asks for page 2; the hasMore/loading guard drops further calls while that
                    // request is pending.
                    fetchUsers()
                }
            }
        })
        binding!!.seenListsTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab 0 is the seen-by list with its count shown, and tab 1 is the not-seen list
                // with the count hidden. Detaching the adapter first removes the old tab's rows
                // before the new page arrives.
                when (tab.position) {
                    0 -> {
                        binding!!.usersList.adapter = null
                        binding!!.seenByCount.visibility = View.VISIBLE
                        // Only the not-seen response ever shows the no-results view, so it is
                        // hidden again on returning to tab 0.
                        hideNoResultsLayout()
                        resetPagination()
                        // Reading this Unit property runs its getter, which starts the request.
                        seenByUsers
                    }

                    1 -> {
                        binding!!.usersList.adapter = null
                        binding!!.seenByCount.visibility = View.GONE
                        resetPagination()
                        notSeenByUsers
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // A search reloads from page 1 for whichever tab is selected.
        binding?.search?.setSearchCallback { query -> searchUsers(query) }
        binding!!.backButton.setOnClickListener(View.OnClickListener { v: View? -> dismiss() })
        // Loads the first seen-by page here, because the tab listener only fires when the
        // selection changes.
        seenByUsers
    }

    private fun searchUsers(query: String) {
        this.query = query
        resetPagination()
        fetchUsers()
    }

    fun fetchUsers() {
        // Any position other than 0 loads the not-seen list.
        if (binding!!.seenListsTabs.selectedTabPosition == 0) {
            seenByUsers
        } else {
            notSeenByUsers
        }
    }

    private val seenByUsers: Unit
        private get() {
            if (!hasMore || loading) {
                return
            }
            // Set before subscribing, so scroll events during the request hit the guard above.
            loading = true
            compositeSubscription.add(
                RaftrApiService.getInstance()
                    .getMessageSeenBy(message!!.pk, query, page, LIMIT)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                        override fun onError(e: Throwable) {
                            // On failure the page and hasMore stay unchanged, so the next
                            // qualifying scroll retries the same page.
                            loading = false
                        }
                        override fun onNext(profiles: PagedResult<Profile>) {
                            loading = false
                            hasMore = profiles.links.next != null
                            page++
                            showUsers(profiles.result)
                            // The label is updated only for unfiltered responses, so a search does
                            // not replace it with the count of a filtered result.
                            if (TextUtils.isEmpty(query)) {
                                binding!!.seenByCount.setText(
                                    requireContext().getString(
                                        R.string.seen_by_count,
                                        profiles.count
                                    )
                                )
                            }
                        }
                    })
            )
        }

    private val notSeenByUsers: Unit
        private get() {
            if (!hasMore || loading) {
                return
            }
            loading = true
            compositeSubscription.add(
                RaftrApiService.getInstance()
                    .getMessageNotSeenBy(message!!.pk, query, page, LIMIT)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                        override fun onError(e: Throwable) {
                            loading = false
                        }
                        override fun onNext(profiles: PagedResult<Profile>) {
                            loading = false
                            // An empty first page with no query shows the no-results view and
                            // leaves page at 1 and hasMore untouched. An empty first page during a
                            // search takes the else branch and shows an empty list instead.
                            if (page == 1 && profiles.result
                                    .isEmpty() && TextUtils.isEmpty(query)
                            ) {
                                showNoResultsLayout()
                            } else {
                                hideNoResultsLayout()
                                hasMore = profiles.links.next != null
                                page++
                                showUsers(profiles.result)
                            }
                        }
                    })
            )
        }

    private fun hideNoResultsLayout() {
        binding!!.noResultsView.visibility = View.GONE
    }

    private fun showNoResultsLayout() {
        binding!!.noResultsView.visibility = View.VISIBLE
        binding!!.usersList.adapter = null
    }

    /**
     * The first page after a reset creates the adapter and attaches it to the list; later pages
     * are appended to that same adapter.
     */
    private fun showUsers(result: List<Profile?>?) {
        if (adapter == null) {
            adapter = SelectMemberAdapter(context, result)
            adapter!!.setHideArrow(true)
            binding!!.usersList.adapter = adapter
        } else {
            adapter!!.add(result)
        }
    }

    override fun onDestroyView() {
        // Stops pending callbacks from touching the binding once the view is gone, and resets
        // loading so that a new view can fetch again.
        compositeSubscription.clear()
        loading = false
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the superclass has handled the dismissal, whether it came from the back
        // button, an empty message or the user.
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

    companion object {
        /**
         * Page size sent with every request.
         */
        private const val LIMIT = 20
    }
}
