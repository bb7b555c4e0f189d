/*
 * Loads the member list for a chat room or a raft, and carries out moderation actions on those
 * members. Each request runs through RxJava on the io scheduler and is observed on the main
 * thread. It is added to compositeSubscription, and its result goes back to listeners as an event
 * posted on the bus instead of a return value. getMembers takes the room path when room is set and
 * the raft path otherwise. Both paths first fetch the restricted members into restrictedMembers
 * and then fetch one page of regular members. page, query, sortBy and hasMoreMembers are shared
 * across calls, so callers adjust them with setQuery, resetPage and addPage before calling
 * getMembers again.
 */
package com.dorralia.raftr.channelMember

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.MembersResult
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.body.HandleMemberBody
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.GetAllMembersFailedEvent
import com.dorralia.raftr.events.GetAllMembersSuccessEvent
import com.dorralia.raftr.events.GetChatRoomFailedEvent
import com.dorralia.raftr.events.GetChatRoomSuccessEvent
import com.dorralia.raftr.events.HandleMemberFailedEvent
import com.dorralia.raftr.events.HandleMemberSuccessEvent
import com.dorralia.raftr.events.RaftAdminMembersFailedEvent
import com.dorralia.raftr.events.RaftAdminMembersSuccessEvent
import com.dorralia.raftr.events.RaftMembersSuccessEvent
import com.dorralia.raftr.events.raftmembers.RestrictChangeSuccessEvent
import com.dorralia.raftr.utils.StatusChoices
import com.dorralia.raftr.views.SortOrderSheetFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import timber.log.Timber

/**
 * Holds the screen state between requests; most methods dereference room or raft with !!, so the
 * matching one must be set before they are called.
 */
class ChannelMemberListModel : BaseFragmentModel() {
    /**
     * When non-null, getMembers loads channel members instead of raft members; getChatRoom
     * overwrites it with the room it receives.
     */
    var room: Room? = null
    /**
     * Target of every raft-level request and of the raft branch of getMembers, which is taken
     * whenever room is null.
     */
    var raft: Raft? = null
    var isAdmin = false
    /**
     * Set by the room-level promote, demote and remove as soon as they are called, before the
     * server answers, so itHasChanged reports true even when that request fails.
     */
    private var hasChanged = false
    /**
     * One-based page index sent with the member searches; getMembers also uses page 1 to decide
     * whether raft admins are fetched.
     */
    private var page = 1
    private var query = ""
    /**
     * Only getRaftMembers reads this; it becomes false once a raft page comes back without a next
     * link.
     */
    private var hasMoreMembers = true
    /**
     * Replaced on every getMembers run, because the restricted list is fetched again for each
     * page. The room path falls back to an empty list on error, while the raft path keeps the
     * previous value.
     */
    var restrictedMembers: List<Profile>? = null
        private set
    /**
     * Total admin count reported by the admin search, so callers can tell whether more admins
     * exist than the five returned.
     */
    var adminCount: Int? = null
        private set
    /**
     * Sent as its toString() value with every list request, restricted lists included.
     */
    var sortBy = SortOrderSheetFragment.SortBy.ALPHABETICAL

    /**
     * Throws if raftrData has no own profile loaded yet.
     */
    override fun getOwnProfile(): Profile {
        return raftrData.ownProfile!!
    }

    fun setQuery(query: String) {
        this.query = query
    }

    /**
     * Only advances the counter; the next page is loaded when getMembers or getRaftMembers is
     * called afterwards.
     */
    fun addPage() {
        page++
    }

    /**
     * Also re-enables raft paging, so a new search or sort order starts from the first page even
     * after the last page was reached.
     */
    fun resetPage() {
        page = 1
        hasMoreMembers = true
    }

    /**
     * Room-level promotion; the outcome arrives as HandleMemberSuccessEvent or
     * HandleMemberFailedEvent with the error message.
     */
    fun promote(roomId: String, userId: String) {
        hasChanged = true
        compositeSubscription.add(
            RaftrApiService.getInstance().promoteUser(roomId, HandleMemberBody(userId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    override fun onNext(body: ResponseBody) {
                        getBus().post(HandleMemberSuccessEvent())
                    }

                    override fun onError(e: Throwable) {
                        getBus().post(HandleMemberFailedEvent(e.message))
                    }
                })
        )
    }

    fun demote(roomId: String, userId: String) {
        hasChanged = true
        compositeSubscription.add(
            RaftrApiService.getInstance().demoteUser(roomId, HandleMemberBody(userId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    override fun onNext(body: ResponseBody) {
                        getBus().post(HandleMemberSuccessEvent())
                    }

                    override fun onError(e: Throwable) {
                        getBus().post(HandleMemberFailedEvent(e.message))
                    }
                })
        )
    }

    fun remove(roomId: String, userId: String) {
        hasChanged = true
        compositeSubscription.add(
            RaftrApiService.getInstance().removeUser(roomId, HandleMemberBody(userId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    override fun onNext(body: ResponseBody) {
                        getBus().post(HandleMemberSuccessEvent())
                    }

                    override fun onError(e: Throwable) {
                        getBus().post(HandleMemberFailedEvent(e.message))
                    }
                })
        )
    }

    /**
     * Tells callers whether any room-level promote, demote or remove was started while this model
     * existed.
     */
    fun itHasChanged(): Boolean {
        return hasChanged
    }

    /**
     * Stores the fetched room before posting success, so a later getMembers call switches to the
     * channel path.
     */
    fun getChatRoom(roomId: String) {
        compositeSubscription.add(
            RaftrApiService.getInstance().getChatRoom(roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Room>() {
                    override fun onNext(chatRoom: Room) {
                        room = chatRoom
                        getBus().post(GetChatRoomSuccessEvent(chatRoom))
                    }

                    override fun onError(e: Throwable) {
                        getBus().post(GetChatRoomFailedEvent(e.message))
                    }
                })
        )
    }

    /**
     * targetStatus is passed to the API unchanged; unlike the room-level calls, this does not set
     * hasChanged.
     */
    fun promoteRaftMember(userId: String, targetStatus: Int) {
        compositeSubscription.add(RaftrApiService.getInstance()
            .promoteRaftUser(raft!!.pk.toString(), HandleMemberBody(userId), targetStatus)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    getBus().post(HandleMemberSuccessEvent())
                }

                override fun onError(e: Throwable) {
                    getBus().post(HandleMemberFailedEvent(e.message))
                }
            })
        )
    }

    fun demoteRaftMember(userId: String, targetStatus: Int) {
        compositeSubscription.add(RaftrApiService.getInstance()
            .demoteRaftUser(raft!!.pk.toString(), HandleMemberBody(userId), targetStatus)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    getBus().post(HandleMemberSuccessEvent())
                }

                override fun onError(e: Throwable) {
                    getBus().post(HandleMemberFailedEvent(e.message))
                }
            })
        )
    }

    fun removeRaftMember(userId: String) {
        compositeSubscription.add(RaftrApiService.getInstance()
            .removeRaftUser(raft!!.pk.toString(), HandleMemberBody(userId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    getBus().post(HandleMemberSuccessEvent())
                }

                override fun onError(e: Throwable) {
                    getBus().post(HandleMemberFailedEvent(e.message))
                }
            })
        )
    }

    /**
     * userId is forwarded as given, null included; the raft key is sent as a string, whereas the
     * channel variants pass room.pk directly.
     */
    fun banFromRaft(userId: Int?) {
        compositeSubscription.add(RaftrApiService.getInstance()
            .banFromRaft(raft!!.pk.toString(), userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    getBus().post(HandleMemberSuccessEvent())
                }

                override fun onError(e: Throwable) {
                    getBus().post(HandleMemberFailedEvent(e.message))
                }
            })
        )
    }

    fun banFromChannel(userId: Int?) {
        compositeSubscription.add(RaftrApiService.getInstance()
            .banFromChannel(room!!.pk, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    getBus().post(HandleMemberSuccessEvent())
                }

                override fun onError(e: Throwable) {
                    getBus().post(HandleMemberFailedEvent(e.message))
                }
            })
        )
    }

    /**
     * Restriction changes post RestrictChangeSuccessEvent rather than HandleMemberSuccessEvent, so
     * listeners can tell them apart from promote, demote, remove and ban; failures still post
     * HandleMemberFailedEvent.
     */
    fun restrictFromRaft(userId: Int?) {
        compositeSubscription.add(RaftrApiService.getInstance()
            .restrictFromRaft(raft!!.pk.toString(), userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    getBus().post(RestrictChangeSuccessEvent())
                }

                override fun onError(e: Throwable) {
                    getBus().post(HandleMemberFailedEvent(e.message))
                }
            })
        )
    }

    fun unRestrictFromRaft(userId: Int?) {
        compositeSubscription.add(RaftrApiService.getInstance()
            .unRestrictFromRaft(raft!!.pk.toString(), userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    getBus().post(RestrictChangeSuccessEvent())
                }

                override fun onError(e: Throwable) {
                    getBus().post(HandleMemberFailedEvent(e.message))
                }
            })
        )
    }

    fun restrictFromChannel(userId: Int?) {
        compositeSubscription.add(RaftrApiService.getInstance()
            .restrictFromChannel(room!!.pk, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    getBus().post(RestrictChangeSuccessEvent())
                }

                override fun onError(e: Throwable) {
                    getBus().post(HandleMemberFailedEvent(e.message))
                }
            })
        )
    }

    fun unRestrictFromChannel(userId: Int?) {
        compositeSubscription.add(RaftrApiService.getInstance()
            .unRestrictFromChannel(room!!.pk, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody) {
                    getBus().post(RestrictChangeSuccessEvent())
                }

                override fun onError(e: Throwable) {
                    getBus().post(HandleMemberFailedEvent(e.message))
                }
            })
        )
    }

    /**
     * Example: with room null and page 1, the admin search and the restricted-raft request start
     * at the same time. With page 2, only the restricted request runs, and it then triggers
     * getRaftMembers.
     */
    fun getMembers() {
        if (room != null) {
            fetchRestrictedRoomMembers()
        } else {
            if (page == 1) {
                getRaftAdmins()
            }

            fetchRestrictedRaftMembers()
        }
    }

    /**
     * Always asks for page 1 with 100 entries, whatever the current page is, so at most 100
     * restricted members are known. An error becomes an empty list so the member page still loads.
     */
    private fun fetchRestrictedRoomMembers() {
        compositeSubscription.add(
            RaftrApiService.getInstance()
                .getRestrictedChannelMembers(room!!.pk, sortBy.toString(), 1, 100)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                    override fun onNext(pagedResult: PagedResult<Profile>) {
                        // Stored before fetchRoomMembers starts, so restrictedMembers is current
                        // by the time GetAllMembersSuccessEvent is posted.
                        restrictedMembers = pagedResult.result
                        fetchRoomMembers()
                    }

                    override fun onError(e: Throwable) {
                        Timber.e(e)
                        restrictedMembers = ArrayList()
                        fetchRoomMembers()
                    }
                })
        )
    }

    /**
     * Unlike the room path, an error here ends the chain: GetAllMembersFailedEvent is posted and
     * getRaftMembers is never called.
     */
    private fun fetchRestrictedRaftMembers() {
        compositeSubscription.add(
            RaftrApiService.getInstance()
                .getRestrictedRaftMembers(raft!!.pk, sortBy.toString(), 1, 100)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                    override fun onNext(pagedResult: PagedResult<Profile>) {
                        restrictedMembers = pagedResult.result
                        getRaftMembers()
                    }

                    override fun onError(e: Throwable) {
                        getBus().post(GetAllMembersFailedEvent(e.message))
                    }
                })
        )
    }

    /**
     * Searches one page of 20 channel members matching query at the current page; the two null
     * arguments send no value for those parameters.
     */
    private fun fetchRoomMembers() {
        compositeSubscription.add(
            RaftrApiService.getInstance()
                .searchChannelMembers(
                    room!!.pk.toString(),
                    query,
                    null,
                    null,
                    sortBy.toString(),
                    page,
                    20
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<MembersResult>() {
                    override fun onNext(membersResult: MembersResult) {
                        processMembers(membersResult.result)
                    }

                    override fun onError(e: Throwable) {
                        getBus().post(GetAllMembersFailedEvent(e.message))
                    }
                })
        )
    }

    /**
     * Splits one page into admins and members while keeping the server's order. Ranks LEADER,
     * null, CO_LEADER and any other rank give two admins and two members.
     */
    private fun processMembers(input: List<Profile>) {
        // separate admins from members
        val admins = ArrayList<Profile>()
        val members = ArrayList<Profile>()

        for (p in input) {
            // Only LEADER and CO_LEADER count as admins; profiles with a null or any other rank
            // become members.
            if (p.chatRank != null && (p.chatRank == StatusChoices.LEADER || p.chatRank == StatusChoices.CO_LEADER)) {
                admins.add(p)
                continue
            }
            members.add(p)
        }

        // Posts once per page with both lists, even when both are empty.
        getBus().post(GetAllMembersSuccessEvent(admins, members))
    }

    /**
     * getMembers calls this only when page is 1, so in practice it requests the first five admins.
     */
    private fun getRaftAdmins() {
        compositeSubscription.add(
            RaftrApiService.getInstance()
                .searchRaftAdmins(raft!!.pk, null, page, 5)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                    override fun onNext(pagedResult: PagedResult<Profile>) {
                        adminCount = pagedResult.count
                        getBus().post(RaftAdminMembersSuccessEvent(pagedResult.result))
                    }

                    // The failure goes to RaftAdminMembersFailedEvent only, so the member chain
                    // started next to this request continues on its own.
                    override fun onError(e: Throwable) {
                        Timber.e(e)
                        getBus().post(RaftAdminMembersFailedEvent(e.message))
                    }
                })
        )
    }

    /**
     * Public so callers can page on without refetching the restricted list; after the last page it
     * returns without making a request until resetPage runs.
     */
    fun getRaftMembers() {
        if (!hasMoreMembers) return
        compositeSubscription.add(
            RaftrApiService.getInstance()
                .getRaftMembersSorted(raft!!.pk, page, 10, sortBy.toString(), query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Profile>>() {
                    override fun onNext(pagedResult: PagedResult<Profile>) {
                        // A missing next link marks the last page; a page with a next link keeps
                        // paging enabled.
                        hasMoreMembers = pagedResult.links.next != null
                        getBus().post(
                            RaftMembersSuccessEvent(
                                pagedResult.count,
                                pagedResult.result
                            )
                        )
                    }

                    // Errors are logged and posted as a failed members event, so listeners get a
                    // failure signal for this request.
                    override fun onError(e: Throwable) {
                        Timber.e(e)
                        getBus().post(GetAllMembersFailedEvent(e.message))
                    }
                })
        )
    }

    /**
     * True once addPage has moved past the first page, which means the next result extends the
     * list instead of starting it.
     */
    val isLoadingMore: Boolean
        get() = page > 1

}
