/*
 * Runs the user-search and invitation network calls for an invite screen and reports every outcome
 * by posting an event on the inherited bus rather than returning a value. The three search methods
 * share the query, communityPk, page and limit state, so callers set the query, community and page
 * before calling one of them. Each request subscribes on the io scheduler, delivers on the main
 * thread and is added to compositeSubscription. createRaft chains two calls: it sends body, then
 * invites the users held in invitedUsers to the new raft, so both fields must be set before
 * calling it.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.google.gson.Gson
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.ErrorBaseResponse
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.body.ChatRoomInviteBody
import com.dorralia.raftr.api.entities.body.CreateRaftBody
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.InviteUserFailedEvent
import com.dorralia.raftr.events.InviteUserSuccessEvent
import com.dorralia.raftr.events.SearchUsersFailedEvent
import com.dorralia.raftr.events.SearchUsersSuccessEvent
import com.dorralia.raftr.events.createraft.CreateRaftDisabledEvent
import com.dorralia.raftr.events.createraft.CreateRaftFailedEvent
import com.dorralia.raftr.events.createraft.CreateRaftSuccessEvent
import com.dorralia.raftr.storage.RaftrData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.IOException

class InvitePeopleModel : BaseFragmentModel() {

    /**
     * Chooses the request in invite(): true sends chatRoomInvite, false sends chatRoomSuggest, and
     * both post the same events.
     */
    var isInvite: Boolean = false

    /**
     * Passed unchanged to every search request; a null query is sent as null.
     */
    private var query: String? = null

    /**
     * Set only through setCommunityPk and read by searchUsersForRaftInvite and searchUsers.
     */
    private var communityPk: Int? = null

    var roomId: String? = null

    /**
     * Null or a value of 0 or less makes searchUsersForRoomInvite use the room-only search.
     */
    var raftPk: Int? = null

    /**
     * Read only by the private inviteToRaft after createRaft succeeds; the public invite methods
     * take their own list instead.
     */
    var invitedUsers: List<Int>? = null

    var body: CreateRaftBody? = null

    var raft: Raft? = null

    /**
     * Fixed page size sent with every search request.
     */
    private val limit = 20

    /**
     * One-based page index; after resetPage and then two incrementPageIndex calls, the next search
     * requests page 3.
     */
    private var page = 1


    fun setQuery(query: String?) {
        this.query = query
    }

    /**
     * Only moves the index; the caller must call a search method again to load that page.
     */
    fun incrementPageIndex() {
        page++
    }

    fun resetPage() {
        page = 1
    }

    /**
     * Only profiles.result goes into SearchUsersSuccessEvent, so the paging links are dropped and
     * the caller drives paging through incrementPageIndex.
     */
    fun searchUsersForRaftInvite() {
        compositeSubscription.add(RaftrApiService
                .getInstance()
                .searchUsersToInvite(raftPk, communityPk, query, page, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                    public override fun onError(e: Throwable) {
                        bus.post(SearchUsersFailedEvent(e.message))
                    }

                    public override fun onNext(profiles: PagedResult<Profile>) {
                        bus.post(SearchUsersSuccessEvent(profiles.result))
                    }
                }))
    }

    fun searchUsersForRoomInvite() {
        // raftPk 0 sends searchUsersPMG with only roomId, while raftPk 5 sends searchUsers with
        // both the raft and the room.
        if(raftPk == null || raftPk!! <= 0) {
            compositeSubscription.add(RaftrApiService
                    .getInstance()
                    .searchUsersPMG(roomId, query, page, limit)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                        public override fun onError(e: Throwable) {
                            bus.post(SearchUsersFailedEvent(e.message))
                        }

                        public override fun onNext(profiles: PagedResult<Profile>) {
                            bus.post(SearchUsersSuccessEvent(profiles.result))
                        }
                    }))
        } else {
            compositeSubscription.add(RaftrApiService
                    .getInstance()
                    .searchUsers(raftPk, roomId, query, page, limit)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                        public override fun onError(e: Throwable) {
                            bus.post(SearchUsersFailedEvent(e.message))
                        }

                        public override fun onNext(profiles: PagedResult<Profile>) {
                            bus.post(SearchUsersSuccessEvent(profiles.result))
                        }
                    }))
        }
    }

    /**
     * Same search as searchUsersForRaftInvite but with null for the raft, so it is scoped by
     * communityPk alone.
     */
    fun searchUsers() {
        compositeSubscription.add(RaftrApiService
                .getInstance()
                .searchUsersToInvite(null, communityPk, query, page, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                    public override fun onError(e: Throwable) {
                        bus.post(SearchUsersFailedEvent(e.message))
                    }

                    public override fun onNext(profiles: PagedResult<Profile>) {
                        bus.post(SearchUsersSuccessEvent(profiles.result))
                    }
                }))
    }

    fun invite(invitedUsers: List<Int>) {
        if(isInvite) {
            compositeSubscription.add(RaftrApiService
                    .getInstance()
                    .chatRoomInvite(roomId, ChatRoomInviteBody(invitedUsers))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                        public override fun onError(e: Throwable) {
                            bus.post(InviteUserFailedEvent(e.message))
                        }

                        public override fun onNext(result: ResponseBody) {
                            // The success event carries roomId with a null raft id, the reverse of
                            // the event posted by the public inviteToRaft.
                            bus.post(InviteUserSuccessEvent(null, roomId, invitedUsers))
                        }
                    }))
        } else {
            compositeSubscription.add(RaftrApiService
                    .getInstance()
                    .chatRoomSuggest(roomId, ChatRoomInviteBody(invitedUsers))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                        public override fun onError(e: Throwable) {
                            bus.post(InviteUserFailedEvent(e.message))
                        }

                        public override fun onNext(result: ResponseBody) {
                            bus.post(InviteUserSuccessEvent(null, roomId, invitedUsers))
                        }
                    }))
        }
    }

    fun getRaftrData(): RaftrData {
        return raftrData
    }

    fun setRaftrData(data: RaftrData) {
        raftrData = data
    }

    fun setCommunityPk(communityPk: Int?) {
        this.communityPk = communityPk
    }

    /**
     * raftPk is sent as its string form, and that same string is echoed back in the success event
     * along with the invited list.
     */
    fun inviteToRaft(invitedUsers: List<Int>) {
        compositeSubscription.add(RaftrApiService
                .getInstance()
                .inviteToRaft("${raftPk}", invitedUsers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    public override fun onError(e: Throwable) {
                        bus.post(InviteUserFailedEvent(e.message))
                    }

                    public override fun onNext(result: ResponseBody) {
                        bus.post(InviteUserSuccessEvent("${raftPk}", null, invitedUsers))
                    }
                }))
    }

    fun createRaft() {
        compositeSubscription.add(RaftrApiService
                .getInstance()
                .createRaft(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Response<Raft>>() {
                    // Errors raised by the call itself post an empty message, unlike HTTP error
                    // statuses, which are parsed below.
                    public override fun onError(e: Throwable) {
                        bus.post(CreateRaftFailedEvent(""))
                    }

                    public override fun onNext(result: Response<Raft>) {
                        // isSuccessful is true for 2xx statuses, and only then is the created raft
                        // passed on to be invited into.
                        if (result.isSuccessful) {
                            inviteToRaft(result.body()!!)
                        } else {
                            try {
                                val gson = Gson()
                                // A non-2xx body is parsed as ErrorBaseResponse to choose between
                                // the failed and the disabled event.
                                val baseResponse = gson.fromJson(result.errorBody()!!.string(), ErrorBaseResponse::class.java)
                                if (baseResponse.nonFieldErrors != null) {
                                    // Posts the first non-field error with its first six
                                    // characters dropped, so a message "abcdefXYZ" becomes "XYZ".
                                    bus.post(CreateRaftFailedEvent(baseResponse.nonFieldErrors!![0]!!.substring(6)))
                                } else {
                                    // An error body without nonFieldErrors is reported as
                                    // CreateRaftDisabledEvent instead of a failure.
                                    bus.post(CreateRaftDisabledEvent())
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }))
    }

    /**
     * Second step of createRaft: it invites the invitedUsers field, not a parameter, and posts
     * CreateRaftSuccessEvent only once the invite succeeds. If the invite fails, it posts
     * CreateRaftFailedEvent("") even though the raft was already created.
     */
    private fun inviteToRaft(raft: Raft) {
        compositeSubscription.add(RaftrApiService.getInstance().inviteToRaft("${raft.pk}", invitedUsers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    public override fun onError(e: Throwable) {
                        bus.post(CreateRaftFailedEvent(""))
                    }

                    public override fun onNext(result: ResponseBody) {
                        bus.post(CreateRaftSuccessEvent(raft))
                    }
                }))
    }
}
