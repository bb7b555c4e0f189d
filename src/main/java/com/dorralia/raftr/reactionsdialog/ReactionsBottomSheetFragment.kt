/*
 * Shows a bottom sheet of the profiles that liked a post or a comment, loading them twenty at a
 * time with RxJava as the list scrolls. The endpoint depends on which constructor argument was
 * given, and the comment is checked first. Page, hasMore and loading flags guard loadUsers, so a
 * new request starts only when none is pending and stops after the last page. Subscriptions live
 * in a CompositeDisposable that onDestroyView clears. Follow taps go to the caller's callback, and
 * then the tapped row is redrawn.
 */
package com.dorralia.raftr.reactionsdialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentReactionsBottomSheetBinding
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * Who reacted to a post or to a comment, page by page, each with a follow button whose changes go
 * to the callback.
 */
class ReactionsBottomSheetFragment private constructor(
    private val post: Post?,
    private val comment: PostReply?,
    private val onFollowChanged: (Profile, Boolean) -> Unit
) : BaseBottomSheetDialogFragment() {

    constructor(post: Post, onFollowedUsernameClick: (Profile, Boolean) -> Unit) :
            this(post, null, onFollowedUsernameClick)

    constructor(comment: PostReply, followForUserModel: (Profile, Boolean) -> Unit) :
            this(null, comment, followForUserModel)

    private lateinit var binding: FragmentReactionsBottomSheetBinding
    private var adapter: UsersWithFollowAdapter? = null
    private val disposables = CompositeDisposable()
    private var page = 1
    private var hasMore = true
    private var loading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentReactionsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A follow tap reports the change to the caller first, then redraws only that row.
        val usersAdapter = UsersWithFollowAdapter(profile) { user, follow, position ->
            onFollowChanged(user, follow)
            adapter?.refreshItem(position)
        }
        adapter = usersAdapter
        val layoutManager = LinearLayoutManager(requireContext())
        binding.usersList.layoutManager = layoutManager
        binding.usersList.adapter = usersAdapter
        // Scrolling near the end asks for another page. loadUsers' own guards drop calls made
        // while a page is loading or after the last one.
        binding.usersList.addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore() = loadUsers()
        })
        loadUsers()
    }

    /**
     * The comment is checked before the post. With neither pk available, there is nothing to load.
     */
    private fun request(page: Int): Observable<PagedResult<Profile>>? {
        val api = RaftrApiService.getInstance()
        comment?.pk?.let { return api.getLikedProfiledFromReply(it, page, LIMIT) }
        post?.pk?.let { return api.getLikedProfilesFromPost(it, page, LIMIT) }
        return null
    }

    private fun loadUsers() {
        // The loading flag keeps scroll callbacks from starting a second request while one is
        // pending.
        if (!hasMore || loading) return
        val observable = request(page) ?: return
        // Set only after a request exists, so a null request never leaves loading stuck at true.
        loading = true
        disposables.add(
            observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    loading = false
                    // A null next link marks the last page. Page advances only on success, so a
                    // failed page is requested again on the next load.
                    hasMore = result.links.next != null
                    page++
                    adapter?.updateList(result.result)
                }, { error ->
                    loading = false
                    // Errors are only logged. hasMore stays true, so further scrolling retries the
                    // same page.
                    Timber.e(error)
                })
        )
    }

    override fun onDestroyView() {
        // Disposes pending requests so no result reaches the adapter after the view is gone. Using
        // clear rather than dispose keeps the container usable if the view is created again.
        disposables.clear()
        // Drops the adapter with the view so the fragment does not hold it past onDestroyView.
        adapter = null
        super.onDestroyView()
    }

    private companion object {
        /**
         * Page size for both reaction endpoints.
         */
        const val LIMIT = 20
    }
}
