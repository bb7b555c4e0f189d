/*
 * Wires poll votes into Koin, where one shared repository over MessagesRepository feeds the view
 * model.
 */
package com.dorralia.raftr.common.di

import com.dorralia.raftr.chat.polls.ChatPollVotesRepository
import com.dorralia.raftr.chat.polls.ChatPollVotesViewModel
import com.dorralia.raftr.repository.messages.MessagesRepository
import org.koin.dsl.module

val chatPollsModule = module(
    createdAtStart = false,
    override = true,
) {
    single {
        ChatPollVotesRepository(
            messagesRepository = get<MessagesRepository>(),
        )
    }

    // Declared single rather than factory, so every injection gets the same view model instance.
    single {
        ChatPollVotesViewModel(
            repository = get<ChatPollVotesRepository>(),
        )
    }
}
