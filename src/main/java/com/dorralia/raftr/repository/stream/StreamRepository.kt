package com.dorralia.raftr.repository.stream

/** The user's activity stream, newest first. */
class StreamRepository(private val client: StreamClient) {
    suspend fun getStream(page: Int, limit: Int) = client.getApi().getStream(page, limit)

    /** The chat updates of the community; [filter] is a ChatFilterType id. */
    suspend fun getChatUpdates(communityPk: Int, filter: Int, page: Int, limit: Int) =
        client.getApi().getChatUpdates(communityPk, filter, page, limit)
}
