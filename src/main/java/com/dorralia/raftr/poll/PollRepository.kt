/*
 * Votes for a poll option, or removes a vote from it, by option id. The API is built through the
 * client on every call.
 */
package com.dorralia.raftr.poll

class PollRepository(private val client: PollClient) {
    suspend fun votePollOption(optionId: Int) = client.getApi().votePollOption(optionId)

    suspend fun removePollVote(optionId: Int) = client.getApi().removePollVote(optionId)
}
