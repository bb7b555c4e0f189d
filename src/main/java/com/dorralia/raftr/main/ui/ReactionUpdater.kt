/*
 * Sends an emoji reaction for a post and applies the result. On success, the returned Reactions go
 * to the callback first and then into the local post, after which the model and statesChannel are
 * told the post changed. A forbidden or frozen-raft error is reported on model.bus.
 */
package com.dorralia.raftr.main.ui

import com.dorralia.raftr.activities.Reactions
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.events.NotRaftMemberEvent
import com.dorralia.raftr.events.RaftFrozenErrorEvent
import com.dorralia.raftr.utils.NetworkUtils
import timber.log.Timber
import kotlin.coroutines.cancellation.CancellationException

internal class ReactionUpdater(
    private val callback: (Reactions) -> Unit,
    private val model: MainViewModel,
    private val post: Post,
    private val emoji: String
) {
    suspend fun run() {
        when (val response =
            try {
                model.repository.reactToPost(post, emoji).toRaftrResponse()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.e(e)
                RaftrResponse.Error("No Internet", 0)
            }) {
            is RaftrResponse.Success -> response.data.also { reactions ->
                callback(reactions as Reactions)
                model.updateLocalPostWithReactions(post, reactions)
                model.onPostUpdated(post)
                model.statesChannel.send(MainState.OnPostUpdated(post))
            }
            is RaftrResponse.Pair -> when (response.errorType.first) {
                NetworkUtils.ErrorReason.Forbidden -> {
                    model.bus.post(NotRaftMemberEvent(post.raft))
                }
                NetworkUtils.ErrorReason.Frozen -> {
                    model.bus.post(RaftFrozenErrorEvent(post.raft.name))
                }
                else -> {}
            }
            else -> {}
        }
    }
}
