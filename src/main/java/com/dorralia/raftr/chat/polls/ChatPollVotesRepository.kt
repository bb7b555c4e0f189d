/*
 * Fetches one page of a poll option's voters through the messages repository.
 */
package com.dorralia.raftr.chat.polls

import com.dorralia.raftr.repository.messages.MessagesRepository

class ChatPollVotesRepository(private val messagesRepository: MessagesRepository) {
    suspend fun getOptionVoters(optionId: String, page: Int, limit: Int) =
        messagesRepository.getOptionVoters(optionId, page, limit)
}
