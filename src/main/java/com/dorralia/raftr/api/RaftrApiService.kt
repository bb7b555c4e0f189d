/*
 * Gives the older RxJava screens both the full endpoint set and a few shortcut methods. The full
 * set is every [RaftrApi] method, forwarded through Kotlin class delegation to the Retrofit proxy.
 * Each shortcut wraps one value in a single-key map or small body object and calls the matching
 * endpoint. The one instance is built lazily by getInstance. Client builds it from BaseApiClient
 * with API_URL, Services.httpClient and Services.gson, so every call gets that client's auth,
 * failure and backend-rewrite interceptors.
 */
package com.dorralia.raftr.api

import com.dorralia.raftr.api.entities.PendingProductEmailResponse
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.RaftRequest
import com.dorralia.raftr.api.entities.ShortUrlResult
import com.dorralia.raftr.api.entities.body.FcmTokenBody
import com.dorralia.raftr.base.BaseApiClient
import io.reactivex.Observable
import okhttp3.ResponseBody

/**
 * The RxJava facade over [RaftrApi] used by the older screens; callers choose the schedulers. The
 * methods below only put single values into the request bodies the endpoints take.
 */
class RaftrApiService private constructor(private val api: RaftrApi) : RaftrApi by api {

    fun updateProfileDateFormat(dateFormat: String): Observable<Profile> =
        api.patchOwnProfile(mapOf("date_format" to dateFormat))

    fun updateReferralLink(url: String?): Observable<Profile> =
        api.patchOwnProfile(mapOf("referral_link" to url))

    fun updateCommunityLocation(googlePlaceId: String?): Observable<Profile> =
        api.patchOwnProfile(mapOf("google_place_id" to googlePlaceId))

    fun resetPassword(email: String?): Observable<ResponseBody> = api.postResetPassword(mapOf("email" to email))

    fun updateFcmToken(token: String, bundleId: String): Observable<ResponseBody> =
        api.postFcmToken(FcmTokenBody(token, bundleId))

    fun requestJoinRaft(raftPk: String, message: String?): Observable<RaftRequest> =
        api.postJoinRequest(raftPk, mapOf("message" to message))

    fun inviteToRaft(raftPk: String, invitedUsers: List<Int>?): Observable<ResponseBody> =
        api.postRaftInvite(raftPk, mapOf("invited_users" to invitedUsers))

    fun sendPendingProductEmail(productLink: String?): Observable<PendingProductEmailResponse> =
        api.postPendingProductEmail(mapOf("product_link" to productLink))

    fun reactChatMessageObservable(messageId: String?, reaction: String): Observable<ResponseBody> =
        api.postMessageReaction(messageId, mapOf("reaction" to reaction))

    fun postShortUrl(url: String?): Observable<ShortUrlResult> = api.postShortUrlBody(mapOf("url" to url))

    /**
     * The body always carries is_approved = true; nothing here sends false.
     */
    fun approvePollCustomResponse(optionPk: Long): Observable<PollOptionRest> =
        api.patchPollOption(optionPk, mapOf("is_approved" to true))

    /**
     * The screens hold option pks as Int, but the delegated endpoint takes a Long. The explicit
     * api receiver sends the call straight to the Retrofit proxy.
     */
    fun votePollOption(optionPk: Int): Observable<ResponseBody> = api.votePollOption(optionPk.toLong())

    fun removeMyVote(optionPk: Int): Observable<ResponseBody> = api.removeMyVote(optionPk.toLong())

    private class Client : BaseApiClient() {
        // create runs first with the base URL, shared OkHttp client and Gson; getRetrofit is read
        // only after it, on the same Client.
        fun getApi(): RaftrApi {
            create(API_URL, Services.httpClient, Services.gson)
            return getRetrofit().create(RaftrApi::class.java)
        }
    }

    companion object {
        /**
         * When the raftr.backend system property is set, Services.backendInterceptor swaps this
         * host for the configured server on each request.
         */
        private const val API_URL = "https://restapi.example"

        /**
         * Volatile, so a thread that reads the field outside the lock sees the instance published
         * inside it, fully built.
         */
        @Volatile
        private var instance: RaftrApiService? = null

        @JvmStatic
        fun getInstance(): RaftrApiService =
            instance ?: synchronized(this) {
                // The second null check inside the lock lets only one of two threads that both
                // passed the outer check create the service.
                instance ?: RaftrApiService(Client().getApi()).also { instance = it }
            }
    }
}
