/*
 * Serves one raft's settings screen. It fetches the raft, counts and pages its members, counts
 * join requests and pending invitations, keeps the channels the user administers, and changes the
 * raft through patch. Rx requests go through call, which runs them on the IO scheduler and hands
 * the result or error to the given lambdas on the main thread. Video upload uses a coroutine scope
 * on the main dispatcher instead. Every successful patch replaces raft with the server's copy and
 * posts RaftUpdateSuccessEvent. raft is lateinit, so fetchRaft or an assignment must come before
 * any method that reads raft.pk.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.GsonForceNull
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftRequest
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.UploadTimeoutEvent
import com.dorralia.raftr.events.raftfp.FetchRaftFailedEvent
import com.dorralia.raftr.events.raftfp.FetchRaftSuccessEvent
import com.dorralia.raftr.events.raftinfo.LeaveRaftFailedEvent
import com.dorralia.raftr.events.raftinfo.LeaveRaftSuccessEvent
import com.dorralia.raftr.events.raftsettings.JoinRequestsReceivedEvent
import com.dorralia.raftr.events.raftsettings.MembersCountReceivedEvent
import com.dorralia.raftr.events.raftsettings.MembersReceivedEvent
import com.dorralia.raftr.events.raftsettings.PendingInvitationsReceivedEvent
import com.dorralia.raftr.events.raftsettings.RaftUpdateFailedEvent
import com.dorralia.raftr.events.raftsettings.RaftUpdateSuccessEvent
import com.dorralia.raftr.repository.videos.VideosClient
import com.dorralia.raftr.repository.videos.VideosRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import java.net.SocketTimeoutException

/**
 * A raft's settings: the raft itself, its members, join requests, pending invitations and the
 * channels its leaders run, and the edits of image, cover and freeze state (PATCH of the raft).
 * Results go out on the bus.
 */
class RaftSettingsModel : BaseFragmentModel() {

    lateinit var raft: Raft
    var currentPhotoPath: String? = null
    /** Which picture the media options are for: 0 the raft image, 1 the cover. */
    var imageField = 0
    /** The raft's channels that the user administers. */
    var adminChatRooms: List<Room> = emptyList()
        private set

    private var membersPage = 1
    private var hasMoreMembers = true
    /**
     * Kept from the last join-requests response so hasJoinRequests can answer without a request;
     * it is 0 until one arrives.
     */
    private var joinRequestsCount = 0
    private val api get() = RaftrApiService.getInstance()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so a later upload can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private fun <T> call(request: Observable<T>, onFailure: (Throwable) -> Unit, onResult: (T) -> Unit) {
        compositeSubscription.add(request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<T>() {
                override fun onNext(result: T & Any) = onResult(result)
                // Errors go only to onFailure; callers that pass {} post no event on failure.
                override fun onError(e: Throwable) = onFailure(e)
            }))
    }

    fun fetchRaft(raftPk: Int) = call(api.getRaft(raftPk), { bus.post(FetchRaftFailedEvent()) }) {
        raft = it
        bus.post(FetchRaftSuccessEvent())
    }

    /** The next page of members; the first page also reports the total. */
    fun getRaftMembers() {
        if (!hasMoreMembers) return
        // The total count is posted only while membersPage is still 1, that is, on the first
        // response before the page advances; with no next link hasMoreMembers turns false.
        call(api.getRaftMembersSorted(raft.pk, membersPage, LIMIT, SORT_BY, null), {}) { result: PagedResult<Profile> ->
            if (membersPage == 1) bus.post(MembersCountReceivedEvent(result.count))
            hasMoreMembers = result.links.next != null
            membersPage++
            bus.post(MembersReceivedEvent(result.result))
        }
    }

    /**
     * Asks for one item per page because only result.count is used: for example, 7 requests give
     * joinRequestsCount 7 and JoinRequestsReceivedEvent(7).
     */
    fun getRaftJoinRequests() = call(api.getRaftJoinRequests(raft.pk.toString(), 1, 1), {}) { result: PagedResult<RaftRequest> ->
        joinRequestsCount = result.count
        bus.post(JoinRequestsReceivedEvent(result.count))
    }

    fun hasJoinRequests(): Boolean = joinRequestsCount > 0

    fun getRaftPendingInvitations() = call(api.getRaftPendingInvites(raft.pk, 1, 1), {}) { result: PagedResult<RaftRequest> ->
        bus.post(PendingInvitationsReceivedEvent(result.count))
    }

    /**
     * Takes only the first LIMIT (20) channels and keeps those where the user is admin; no event
     * is posted, so readers see the list only after the response.
     */
    fun getAdminChatRooms() = call(api.getRaftRooms(raft.pk, null, 1, LIMIT), {}) { result: PagedResult<Room> ->
        adminChatRooms = result.result.filter { it.isAdmin }
    }

    /**
     * On success the raft is removed by pk from the stored own profile's raft list before
     * LeaveRaftSuccessEvent is posted.
     */
    fun leaveRaft() = call(api.leaveRaft(raft.pk.toString()), { bus.post(LeaveRaftFailedEvent()) }) { _: ResponseBody ->
        raftrData.ownProfile.myRafts = raftrData.ownProfile.myRafts.orEmpty().filter { it.pk != raft.pk }
        bus.post(LeaveRaftSuccessEvent())
    }

    fun editFreezeStatus(frozen: Boolean) = patch(mapOf("frozen" to frozen))

    /**
     * Sends both the picture and video cover ids wrapped in GsonForceNull in one PATCH.
     */
    fun removeCover() = patch(mapOf("cover_id" to GsonForceNull<Int>(null), "video_cover_id" to GsonForceNull<Int>(null)))

    /** Uploads the picture, then sets it as the raft image or the cover ([imageField]). */
    fun uploadImage(image: MultipartBody.Part) = call(api.uploadImage(image), ::onUploadFailed) { uploaded: ImageResponse ->
        patch(if (imageField == 1) mapOf("cover_id" to uploaded.pk, "video_cover_id" to GsonForceNull<Int>(null)) else mapOf("image_id" to uploaded.pk))
    }

    /** Uploads a video and sets it as the cover. */
    fun uploadVideo(video: MultipartBody.Part) {
        scope.launch {
            try {
                // A new VideosRepository is built per upload. A failed HTTP response posts
                // RaftUpdateFailedEvent with its message, while a thrown exception such as a
                // timeout goes to onUploadFailed.
                val response = VideosRepository(VideosClient()).uploadVideo(video)
                val uploaded = response.body()
                // The video becomes the cover and cover_id is sent in the same PATCH, mirroring
                // how an image cover sends video_cover_id.
                if (response.isSuccessful && uploaded != null) patch(mapOf("video_cover_id" to uploaded.pk, "cover_id" to GsonForceNull<Int>(null)))
                else bus.post(RaftUpdateFailedEvent(response.message()))
            } catch (e: Exception) {
                onUploadFailed(e)
            }
        }
    }

    private fun onUploadFailed(e: Throwable) {
        // A SocketTimeoutException becomes UploadTimeoutEvent; every other error becomes
        // RaftUpdateFailedEvent with its message.
        bus.post(if (e is SocketTimeoutException) UploadTimeoutEvent() else RaftUpdateFailedEvent(e.message))
    }

    private fun patch(fields: Map<String, Any?>) = call(api.patchRaft(raft.pk, fields), { bus.post(RaftUpdateFailedEvent(it.message)) }) {
        raft = it
        bus.post(RaftUpdateSuccessEvent(it))
    }

    override fun clearDisposable() {
        super.clearDisposable()
        // Also cancels running video uploads, which compositeSubscription does not hold;
        // cancelChildren leaves the scope's job active, so the scope can launch again.
        scope.coroutineContext[Job]?.cancelChildren()
    }

    private companion object {
        const val LIMIT = 20
        const val SORT_BY = "ALPHABETICAL"
    }
}
