/*
 * Wraps the user-related HTTP API and keeps the user's profile and joined-community settings in
 * GsonCacheService, judging their freshness from saved timestamps against a refresh interval read
 * once from Firebase Remote Config. Most methods forward to client.getApi() and hand back the
 * Retrofit Response unchanged for the caller to inspect. fetchProfileWithCache and
 * fetchJoinedCommunitiesSettings return the cached value while it is fresh and not forced;
 * otherwise they fetch, save the value and its timestamp, and return it.
 * fetchPreAuthorizedCommunities stores its result in preAuthorizedCommunities instead of returning
 * it, so it must finish before that property is read.
 */
package com.dorralia.raftr.repository.user

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.dorralia.raftr.api.GsonForceNull
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.CommunityProfileSettings
import com.dorralia.raftr.api.entities.ContactBody
import com.dorralia.raftr.api.entities.PassResponse
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.body.DeleteBody
import com.dorralia.raftr.api.entities.body.EditProfileData
import com.dorralia.raftr.api.entities.body.FcmTokenBody
import com.dorralia.raftr.api.entities.body.JoinCommunityBody
import com.dorralia.raftr.api.entities.login.LoginOptions
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.cacheservice.GsonCacheService
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.requestToJoin.ExternalJoinRequestBody
import com.dorralia.raftr.utils.NetworkUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.ResponseBody
import retrofit2.Response
import timber.log.Timber

class UserRepository(private val cacheService: GsonCacheService, private val client: UserClient) {

    private var query = ""
    private val limit = 10
    /**
     * Searches called without a page argument use this value, which stays 1 within this class.
     */
    private var page = 1
    /**
     * Null until fetchPreAuthorizedCommunities succeeds; a later failed fetch keeps whatever value
     * was there before.
     */
    var preAuthorizedCommunities: List<Community>? = null
        private set
    /**
     * The Remote Config value is in seconds and is converted to milliseconds once, at
     * construction, so later config changes are not seen by this instance; a value of 0 makes both
     * caches expire as soon as any millisecond has passed.
     */
    private val cachedDataRefreshRate = TimeUnit.SECONDS.toMillis(
        Firebase.remoteConfig.getLong(
            REFRESH_RATE_PARAM
        )
    )
    /**
     * Read once when the repository is built and then kept in memory; null means no stored
     * timestamp, which the expiry checks treat as expired.
     */
    private var lastCachedUserUpdateDate = cacheService.get(USER_CACHE_DATE, Date::class.java)
    private var lastCachedCommunitySettingsUpdateDate =
        cacheService.get(COMMUNITY_SETTINGS_CACHE_DATE, Date::class.java)

    /**
     * Expired when strictly more than cachedDataRefreshRate ms have passed, e.g. with a 300 s rate
     * (300000 ms) a date 301000 ms old is expired, one exactly 300000 ms old is not; no date at
     * all counts as expired.
     */
    private fun isUserExpired(): Boolean {
        lastCachedUserUpdateDate?.let {
            return (Date().time - it.time) > cachedDataRefreshRate
        } ?: return true
    }

    /**
     * Same rule as isUserExpired, applied to the community settings timestamp.
     */
    private fun isCommunitySettingsExpired(): Boolean {
        lastCachedCommunitySettingsUpdateDate?.let {
            return (Date().time - it.time) > cachedDataRefreshRate
        } ?: return true
    }

    /**
     * Records the query and always asks for limit (10) results per page.
     */
    suspend fun searchUsers(
        raftPk: Int,
        roomId: String? = null,
        query: String,
        page: Int = this.page
    ): Response<PagedResult<Profile>> {
        this.query = query
        return client.getApi().searchUsers(raftPk, roomId, query, page, limit)
    }

    suspend fun searchCommunityMembers(
        communityPk: Int,
        query: String,
        page: Int = this.page
    ): Response<PagedResult<Profile>> {
        this.query = query
        return client.getApi().searchUsersInCommunity(communityPk, query, page, limit)
    }

    suspend fun fetchPreAuthorizedCommunities() {
        // Map the HTTP result to a RaftrResponse; any exception is reported as a connectivity error
        val response: RaftrResponse<PagedResult<Community>> = try {
            val apiResponse = client.getApi().fetchPreAuthorizedCommunities()
            // A successful response with no body is EmptySuccess only for HTTP 204; any other
            // empty success becomes an error with code -999.
            if (apiResponse.isSuccessful) {
                val body = apiResponse.body()
                when {
                    body != null -> RaftrResponse.Success(body)
                    apiResponse.code() == 204 -> RaftrResponse.EmptySuccess
                    else -> RaftrResponse.Error("Invalid response!", -999)
                }
            } else {
                // The error body is read as text to classify the failure; if it is null the
                // exception is caught below and reported as the "No Internet" error.
                val errorType = NetworkUtils.getErrorType(
                    apiResponse.code(),
                    apiResponse.errorBody()!!.charStream().readText()
                )
                RaftrResponse.Pair(errorType, apiResponse.code(), apiResponse.errorBody(), apiResponse.message())
            }
        } catch (e: Exception) {
            Timber.e(e)
            RaftrResponse.Error("No Internet", 0)
        }
        // Only a Success updates preAuthorizedCommunities; EmptySuccess and every error leave it
        // unchanged.
        when (response) {
            is RaftrResponse.Success -> {
                preAuthorizedCommunities = response.data.result
            }
            else -> {
                emptyList<Community>()
            }
        }
    }

    suspend fun changeActiveCommunity(communityPk: Int): Response<ResponseBody> =
        client.getApi().changeActiveCommunity(communityPk)

    /**
     * Removes both the timestamp and the profile; the return value reflects only the profile
     * deletion, and because the profile is gone the next fetchProfileWithCache goes to the
     * network.
     */
    fun clearUserCache(): Boolean {
        cacheService.delete(USER_CACHE_DATE)
        return cacheService.delete(USER_CACHE)
    }

    /**
     * Keeps the cached profile but drops its timestamp in memory and in storage, so the next
     * fetchProfileWithCache refreshes even without force.
     */
    fun markUserCacheExpired() {
        lastCachedUserUpdateDate = null
        cacheService.save(USER_CACHE_DATE, null)
    }

    /**
     * Cold flow that emits at most one profile: the cached one when usable, else the fetched one;
     * if fetchProfile returns no body, the flow completes without emitting.
     */
    suspend fun fetchProfileWithCache(force: Boolean = false): Flow<Profile> = flow {
        // A failure reading the cache is logged and treated as a cache miss.
        val cachedProfile: Profile? = try {
            cacheService.get(USER_CACHE, Profile::class.java)
        } catch (e: Exception) {
            Timber.e(e)
            null
        }

        if (cachedProfile != null && !force && !isUserExpired()) {
            emit(cachedProfile)
            return@flow
        }
        // The persona is fetched with the profile's personaId and attached before caching, so the
        // saved profile includes it; a persona response with no body sets persona to null.
        client.getApi().fetchProfile().body()?.let { updatedProfile ->
            val personaResponse = client.getApi().getPersonaDetail(updatedProfile.personaId.toString())
            updatedProfile.persona = personaResponse.body()
            cacheService.save(USER_CACHE, updatedProfile)
            // The stored timestamp is a formatted string, while the in-memory copy stays a Date,
            // so expiry checks in this instance use the Date set on the next line.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            lastCachedUserUpdateDate = Date()
            lastCachedUserUpdateDate?.let {
                cacheService.save(USER_CACHE_DATE, dateFormat.format(it))
            }
            emit(updatedProfile)
        }
    }

    /**
     * Returns the cached list while fresh and not forced; otherwise fetches, caches result with a
     * new timestamp and returns it, or returns null with cache and timestamp untouched when the
     * response has no body.
     */
    suspend fun fetchJoinedCommunitiesSettings(force: Boolean = false): List<CommunityProfileSettings>? {
        val communitiesSettingsCached = cacheService.getList(
            COMMUNITIES_SETTINGS_CACHE,
            CommunityProfileSettings::class.java
        )

        if (communitiesSettingsCached != null && !force && !isCommunitySettingsExpired()) {
            return communitiesSettingsCached
        }
        client.getApi().fetchCommunitiesSettings().body()?.let {
            cacheService.save(COMMUNITIES_SETTINGS_CACHE, it.result)
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            lastCachedCommunitySettingsUpdateDate = Date()
            cacheService.save(
                COMMUNITY_SETTINGS_CACHE_DATE,
                dateFormat.format(lastCachedCommunitySettingsUpdateDate!!)
            )
            return it.result
        }

        return null
    }

    suspend fun fetchMyRafts(): Response<PagedResult<Raft>> =
        client.getApi().fetchMyRafts()

    suspend fun getProfile(id: String): Response<Profile> =
        client.getApi().getProfile(id = id)

    suspend fun fetchCommunityDetail(pk: Int) =
        client.getApi().fetchCommunityDetail(communityId = pk)

    suspend fun joinCommunity(
        communityPk: Int,
        joinCommunityBody: JoinCommunityBody
    ): Response<ResponseBody> =
        client.getApi().joinCommunity(communityId = communityPk, body = joinCommunityBody)

    suspend fun updateUser(editData: EditProfileData): Response<Profile> =
        client.getApi().updateUser(data = editData)

    /**
     * Patches only the image_id field, sending it wrapped in GsonForceNull holding null.
     */
    suspend fun removeProfileImage(): Response<Profile> =
        client.getApi().patchOwnProfile(mapOf("image_id" to GsonForceNull<Int>(null)))

    suspend fun fetchTooltip(pk: Int): Response<Tooltip> =
        client.getApi().fetchTooltip(pk = pk)

    suspend fun markTooltipViewed(pk: Int): Response<ResponseBody> =
        client.getApi().markTooltipViewed(pk = pk)

    suspend fun markAllAsRead(communityPk: Int): Response<ResponseBody> =
        client.getApi().markAllAsRead(communityId = communityPk)

    suspend fun blockUser(pk: String): Response<ResponseBody> = client.getApi().blockUser(pk)

    suspend fun followUser(userPk: String): Response<Profile> =
        client.getApi().followUser(userId = userPk)

    suspend fun unFollowUser(userPk: String): Response<Profile> =
        client.getApi().unFollowUser(userId = userPk)

    suspend fun getLoginOptions(email: String): Response<LoginOptions> =
        client.getApi().getLoginOptions(email = email)

    suspend fun updateFcmToken(token: String, bundleId: String): Response<ResponseBody> =
        client.getApi().updateFcmToken(body = FcmTokenBody(token, bundleId))

    suspend fun contact(communityPk: Int, body: ContactBody): Response<ResponseBody> =
        client.getApi().contact(communityId = communityPk, body = body)

    suspend fun sendExternalJoinRequest(communityPk: Int, body: ExternalJoinRequestBody): Response<ResponseBody> =
        client.getApi().sendExternalJoinRequest(communityId = communityPk, body = body)

    /**
     * Unlike the search methods, the caller supplies page and limit, and the stored query is not
     * updated.
     */
    suspend fun getRaftrUsers(
        onlyAdmins: Int,
        query: String,
        communityPk: Int,
        page: Int,
        limit: Int
    ): Response<PagedResult<Profile>> =
        client.getApi().getRaftrUsers(onlyAdmins, query, communityPk, page, limit)

    suspend fun logOut(): Response<Void> = client.getApi().logOut()

    suspend fun deleteFcmToken(fcmToken: String, packageName: String): Response<Void> =
        client.getApi().deleteFcmToken(body = FcmTokenBody(fcmToken, packageName))

    suspend fun deleteAccount(deleteBody: DeleteBody): Response<Profile> =
        client.getApi().delete(body = deleteBody)

    suspend fun suspendAccount(): Response<ResponseBody> = client.getApi().suspend()

    suspend fun fetchGoogleWalletPass(): Response<PassResponse> = client.getApi().fetchGoogleWalletPass()

    suspend fun getUsersForOnboarding(page: Int): Response<PagedResult<Profile>> =
        client.getApi().getUsersForOnboarding(page)

    /**
     * The first four are GsonCacheService keys; REFRESH_RATE_PARAM names the Remote Config entry
     * giving the cache lifetime in seconds.
     */
    companion object {
        private const val USER_CACHE_DATE = "userCacheDate"
        private const val COMMUNITY_SETTINGS_CACHE_DATE = "communitySettingsCacheDate"
        private const val USER_CACHE = "user"
        private const val COMMUNITIES_SETTINGS_CACHE = "communities_settings"
        private const val REFRESH_RATE_PARAM = "maxAgeUserProfile"
    }
}
