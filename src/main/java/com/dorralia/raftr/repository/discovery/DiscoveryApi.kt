package com.dorralia.raftr.repository.discovery

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Raft
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface DiscoveryApi {
    /** Open rafts the user has not joined yet. */
    @GET("/api/raft/?status=0&exclude_member_rafts=1")
    suspend fun getRaftsToJoin(@Query("page") page: Int, @Query("limit") limit: Int): Response<PagedResult<Raft>>
}
