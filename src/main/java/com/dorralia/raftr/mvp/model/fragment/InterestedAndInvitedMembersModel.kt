/*
 * Fetches the interested and invited lists of one post in parallel and posts them together as one
 * MembersReceived, or posts a MembersFailed with the error message. Only the first page of up to
 * LIMIT profiles is asked of each list, so members beyond that are not loaded.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragmentModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

/** Loads who is interested in an event post and who was invited to it. */
class InterestedAndInvitedMembersModel : BaseFragmentModel() {

    class MembersReceived(val interested: List<Profile>, val invited: List<Profile>)
    class MembersFailed(val message: String?)

    var postId: String? = null

    fun getMembers() {
        // Without a post id nothing is requested and no event is posted.
        val postId = postId ?: return
        val api = RaftrApiService.getInstance()
        // zip waits for both requests, so one failure fails the whole load and no partial list is
        // posted.
        compositeSubscription.add(Observable.zip(
            api.getUsersInterested(postId, 1, LIMIT, null), api.getUsersInvited(postId, 1, LIMIT),
            BiFunction<PagedResult<Profile>, PagedResult<Profile>, MembersReceived> { interested, invited ->
                MembersReceived(interested.result, invited.result)
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<MembersReceived>() {
                override fun onNext(result: MembersReceived) {
                    bus.post(result)
                }

                override fun onError(e: Throwable) {
                    bus.post(MembersFailed(e.message))
                }
            }))
    }

    companion object {
        private const val LIMIT = 100
    }
}
