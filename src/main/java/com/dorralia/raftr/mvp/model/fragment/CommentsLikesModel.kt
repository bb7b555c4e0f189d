/*
 * Pages through the profiles that liked one comment, posting each page as LikesReceived or a
 * failure as LikesFailed. The loading flag keeps one request in flight, and page and hasMore
 * advance only on success.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragmentModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Pages through the people who liked a comment. */
class CommentsLikesModel : BaseFragmentModel() {

    class LikesReceived(val profiles: List<Profile>)
    class LikesFailed(val message: String?)

    /**
     * Converted to Int when it is sent.
     */
    var commentPk: Long = 0
    private var page = 1
    private var hasMore = true
    /**
     * Set before each request and cleared on success or error, so calls made while a request runs
     * are dropped, not queued.
     */
    private var loading = false

    fun getLikes() {
        // After a page without a next link, every later call returns here, since the class has no
        // reset.
        if (!hasMore || loading) return
        loading = true
        compositeSubscription.add(RaftrApiService.getInstance().getLikedProfiledFromReply(commentPk.toInt(), page, LIMIT)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                override fun onNext(result: PagedResult<Profile>) {
                    loading = false
                    hasMore = result.links.next != null
                    page++
                    bus.post(LikesReceived(result.result))
                }

                override fun onError(e: Throwable) {
                    loading = false
                    bus.post(LikesFailed(e.message))
                }
            }))
    }

    companion object {
        private const val LIMIT = 20
    }
}
