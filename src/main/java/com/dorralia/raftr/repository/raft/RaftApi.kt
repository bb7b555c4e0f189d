/*
 * Retrofit calls for one raft's notification preferences, partial edits and deletion, plus paged
 * location suggestions; raft pks travel as Strings in the path.
 */
package com.dorralia.raftr.repository.raft

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.Raft
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path
import retrofit2.http.Query

interface RaftApi {
    /**
     * Lists every preference at once; editRaftPreference then changes one entry by its Int
     * preference pk.
     */
    @GET("/api/raft/{pk}/preferences/")
    suspend fun getRaftPreferences(@Path("pk") raftPk: String): Response<List<NotificationsPreference>>

    /** Body: {notifications_preference, muted_until}. */
    @PATCH("/api/raft/{pk}/preferences/{preference}/")
    suspend fun editRaftPreference(
        @Path("pk") raftPk: String, @Path("preference") preferencePk: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<NotificationsPreference>

    @PATCH("/api/raft/{pk}/")
    suspend fun patchRaft(@Path("pk") raftPk: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Response<Raft>

    @DELETE("/api/raft/{pk}/")
    suspend fun deleteRaft(@Path("pk") raftPk: String): Response<ResponseBody>

    /**
     * Served under the post path and takes no raft pk.
     */
    @GET("/api/post/location_search_suggestions/")
    suspend fun getSuggestedLocations(
        @Query("page") page: Int, @Query("limit") limit: Int
    ): Response<PagedResult<CommunityLocation>>
}
