/*
 * Thin pass-through to the Pexels API for search and curated listings, paged by page and perPage.
 */
package com.dorralia.raftr.repository.pexels

class PexelsRepository(private val client: PexelsClient) {

    suspend fun search(query: String, page: Int, perPage: Int) =
        client.getApi().search(query, page, perPage)

    suspend fun getCurated(page: Int, perPage: Int) =
        client.getApi().getCurated(page, perPage)
}
