package com.dorralia.raftr.repository.discovery

class DiscoveryRepository(private val client: DiscoveryClient) {
    suspend fun getRaftsToJoin(page: Int, limit: Int) = client.api.getRaftsToJoin(page, limit)
}
