/*
 * Fetches a single post by its pk, with no paging state, and posts PostReceived on success or
 * PostFailed with the error message.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseFragmentModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Loads the post whose comments are shown when only its pk is known. */
class CommentsModel : BaseFragmentModel() {

    class PostReceived(val post: Post)
    class PostFailed(val message: String?)

    /**
     * Runs on the io scheduler and delivers on the main thread; the subscription is kept in
     * compositeSubscription with the model's others.
     */
    fun getPost(postPk: String) {
        compositeSubscription.add(RaftrApiService.getInstance().getPost(postPk)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Post>() {
                override fun onNext(post: Post) {
                    bus.post(PostReceived(post))
                }

                override fun onError(e: Throwable) {
                    // The message is passed as is and may be null when the error carries none.
                    bus.post(PostFailed(e.message))
                }
            }))
    }
}
