/*
 * Shows a bottom sheet that lists profiles for a post, a reply or an event, and `mode` picks which
 * API call fills it. Every fetch goes through `processResults`, which records whether another page
 * exists and hands the profiles to `setProfiles`. The first batch builds the adapter and scroll
 * listener, and later batches append to it. Scrolling, search and tab changes all share the
 * `page`, `query` and `hasMoreProfiles` state. `resetValues` must run before a fresh search or tab
 * load so that paging starts over. Pending requests are held in one `CompositeDisposable` that is
 * cleared when the view is destroyed.
 */
package com.dorralia.raftr.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.FollowProfilesAdapter
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.databinding.FragmentUserInteractionBottomSheetBinding
import com.dorralia.raftr.events.OnShareClick
import com.dorralia.raftr.utils.BusProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The context and data come in through the constructor rather than arguments, so a fragment
 * rebuilt by the system with the no-argument path gets a null context and the default empty
 * values.
 */
class UserInteractionBottomSheetFragment(
    context: Context? = null,
    private val ownProfile: Profile = Profile(),
    private val title: String = "",
    internal val mode: String = "",
    private val pk: Int = 0,
    private val post: Post? = null,
    val callbackSwitchChatTab: (() -> Unit)? = null
) :
    BottomSheetDialogFragment() {
    private lateinit var binding: FragmentUserInteractionBottomSheetBinding
    /**
     * Stays null until the first batch arrives; `resetValues` sets it back to null so that the
     * next batch replaces the list instead of appending.
     */
    private var adapter: FollowProfilesAdapter? = null
    private val compositeSubscription = CompositeDisposable()
    private val mContext = context
    /**
     * Page numbers start at 1, and each request asks for `limit` profiles of that page.
     */
    internal var page = 1
    internal var query: String? = null
    private val limit = 20
    /**
     * Set from whether the response has a next link; while it is false every fetch method returns
     * at once.
     */
    private var hasMoreProfiles = true

    companion object {
        const val REPLY_MODE = "reply_mode"
        const val POST_MODE = "post_mode"
        const val INTEREST_MODE = "interest_mode"
        const val INTERESTED_AND_INVITED_MODE = "interested_and_invited_mode"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding =
            FragmentUserInteractionBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has no context or data, so it closes at once.
        if (mContext == null) {
            dismiss()
            return
        }
        binding.setTheme()
        binding.interactions.text = title
        // Each mode loads its first page here; a mode string outside these four leaves the sheet
        // with only its title.
        when (mode) {
            POST_MODE -> getPostProfiles()
            REPLY_MODE -> getReplyProfiles()
            INTEREST_MODE -> {
                binding.searchBarContainer.visibility = View.VISIBLE
                binding.closeIcon.setOnClickListener { dismiss() }
                binding.search.setSearchCallback { searchMembers(it) }
                getMembersInterested()
            }
            INTERESTED_AND_INVITED_MODE -> {
                binding.searchBarContainer.visibility = View.VISIBLE
                binding.tabLayout.visibility = View.VISIBLE
                // Switching tabs restarts paging for the selected list
                binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        resetValues()
                        getInterestedAndInvited()
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {}

                    override fun onTabReselected(tab: TabLayout.Tab?) {}
                })
                binding.closeIcon.setOnClickListener { dismiss() }
                binding.search.setSearchCallback { searchPrivateMembers(it) }
                // Loads the interested list directly for the first page, which matches what tab
                // position 0 loads in `getInterestedAndInvited`.
                getMembersInterested()
            }
        }
    }

    override fun onDestroyView() {
        // Disposes in-flight requests so that their callbacks do not touch `binding` after the
        // view is gone.
        compositeSubscription.clear()
        super.onDestroyView()
    }

    /**
     * A null adapter means this is the first batch, or the first since a reset, so a new adapter
     * and listener are built; otherwise the profiles are added to the current list.
     */
    fun setProfiles(profiles: List<Profile>) {
        if (adapter == null) setUpRecycler(ownProfile, profiles)
        else adapter?.add(profiles)
    }

    private fun setUpRecycler(ownProfile: Profile, profiles: List<Profile>) {
        // The lambda lets the adapter close this sheet.
        adapter = FollowProfilesAdapter(
            mContext,
            ownProfile,
            profiles,
            { dismiss() }
        )
        binding.userList.layoutManager = LinearLayoutManager(mContext)
        binding.userList.adapter = adapter
        // Removes the listener left by an earlier adapter, so a reset does not stack listeners
        // that would each trigger a load.
        binding.userList.clearOnScrollListeners()
        binding.userList.addOnScrollListener(object :
            EndlessRecyclerViewScrollListener(
                binding.userList.layoutManager as LinearLayoutManager,
            ) {
            override fun onLoadMore(pageNumber: Int, totalItemsCount: Int, view: RecyclerView) {
                // The page is advanced before the fetch. For example, after page 1 arrives with a
                // next link, a scroll to the end sets page to 2 and requests it. Once the last
                // page has arrived the counter still rises, but the fetch method returns early.
                page++
                when (mode) {
                    POST_MODE -> getPostProfiles()
                    REPLY_MODE -> getReplyProfiles()
                    INTEREST_MODE -> getMembersInterested()
                    INTERESTED_AND_INVITED_MODE -> getInterestedAndInvited()
                }
            }
        })
    }

    private fun processResults(result: PagedResult<Profile>) {
        hasMoreProfiles = result.links.next != null
        setProfiles(result.result)
    }

    internal fun getPostProfiles() {
        if (!hasMoreProfiles) return
        val observable =
            RaftrApiService.getInstance().getLikedProfilesFromPost(pk, page, limit)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers
                .mainThread()).subscribeWith(
                    object : CustomDisposableObserver<PagedResult<Profile>>() {
                        // Errors are swallowed, so a failed page leaves the list as it was.
                        override fun onError(e: Throwable) {}
                        override fun onNext(result: PagedResult<Profile>) {
                            processResults(result)
                        }
                    })
        compositeSubscription.add(observable)
    }

    /**
     * Works the same way as `getPostProfiles`, but loads the likers of a reply.
     */
    internal fun getReplyProfiles() {
        if (!hasMoreProfiles) return
        val observable =
            RaftrApiService.getInstance().getLikedProfiledFromReply(pk, page, limit)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers
                .mainThread()).subscribeWith(
                object : CustomDisposableObserver<PagedResult<Profile>>() {
                    override fun onError(e: Throwable) {}
                    override fun onNext(result: PagedResult<Profile>) {
                        processResults(result)
                    }
                })
        compositeSubscription.add(observable)
    }

    /**
     * Passes the current `query`, so later pages of a search stay filtered.
     */
    internal fun getMembersInterested() {
        if (!hasMoreProfiles) return
        val observable =
            RaftrApiService.getInstance()
                .getUsersInterested(pk.toString(), page, limit, query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers
                    .mainThread()).subscribeWith(
                    object : CustomDisposableObserver<PagedResult<Profile>>() {
                        override fun onError(e: Throwable) {
                            setupEmptyView()
                        }
                        override fun onNext(result: PagedResult<Profile>) {
                            // The empty view is shown only for an unfiltered first page with zero
                            // results. An empty search result or an empty later page goes through
                            // `processResults` instead.
                            if(page == 1 && query.isNullOrEmpty() && result.count == 0) {
                                setupEmptyView()
                                return
                            }
                            // Replaces the title with the total count from the server followed by
                            // the localized "interested" label.
                            binding.interactions.text = "${result.count} ${resources.getString(R
                                .string.interested)}"
                            processResults(result)
                        }
                    })
        compositeSubscription.add(observable)
    }

    /**
     * Loads the members of the post's chatroom, sorted by most recent and filtered by `query`.
     */
    internal fun getInvitedProfiles() {
        if (!hasMoreProfiles) return
        val observable =
            RaftrApiService.getInstance()
                .getSortedMembersFromChannel(
                    post?.chatroom?.pk.toString(),
                    page,
                    limit,
                    SortOrderSheetFragment.SortBy.RECENT.toString(),
                    query
                )
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers
                .mainThread()).subscribeWith(
                    object : CustomDisposableObserver<PagedResult<Profile>>() {
                        override fun onError(e: Throwable) {}
                        override fun onNext(result: PagedResult<Profile>) {
                            // Hides any empty view left from the interested tab and clears its
                            // count title, since this tab shows neither.
                            binding.emptyView.visibility = View.GONE
                            binding.interactions.text = ""
                            processResults(result)
                        }
                    })
        compositeSubscription.add(observable)
    }

    /**
     * Does not clear `query`, so a tab switch after a search keeps that filter.
     */
    internal fun resetValues() {
        page = 1
        hasMoreProfiles = true
        adapter = null
    }

    /**
     * Resets before storing the query, so the search starts at page 1 with a new adapter.
     */
    private fun searchMembers(query: String) {
        resetValues()
        this.query = query
        getMembersInterested()
    }

    private fun searchPrivateMembers(query: String) {
        resetValues()
        this.query = query
        getInterestedAndInvited()
    }

    /**
     * The share action differs by mode. The interest mode posts a share event on the bus, with a
     * flag telling whether the post has an event. The combined mode runs the callback given by the
     * caller instead. Both then close the sheet.
     */
    private fun setupEmptyView() {
        binding.emptyView.visibility = View.VISIBLE

        if (mode == INTEREST_MODE) {
            binding.postShareContainer.setOnClickListener {
                BusProvider.getInstance().post(OnShareClick(
                    post, post?.event != null
                ))
                dismiss()
            }
        } else if (mode == INTERESTED_AND_INVITED_MODE) {
            binding.noInterestsTitle.text =
                activity?.getString(R.string.private_event_no_interests_title)
            binding.noInterestsDescription.visibility = View.GONE
            binding.postShareContainer.setOnClickListener {
                callbackSwitchChatTab?.invoke()
                dismiss()
            }
        }
    }

    internal fun getInterestedAndInvited() {
        // Position 0 is the interested list and position 1 is the invited list; any other
        // position, including -1 when no tab is selected, loads nothing.
        when (binding.tabLayout.selectedTabPosition) {
            0 -> getMembersInterested()
            1 -> getInvitedProfiles()
        }
    }
}
