/*
 * Toggles the current user's interest in a post and maps Retrofit responses to RaftrResponse
 * values. The handler picks the freshest known copy of the post, calls markInterest or
 * unMarkInterest depending on its interest state, and reports the result on model.bus as a success
 * or failure event. On success it also refetches the post and flags the explore repository as
 * needing an update.
 */
package com.dorralia.raftr.main.ui

import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.events.InterestedClicked
import com.dorralia.raftr.events.SendInterestFailedEvent
import com.dorralia.raftr.events.SendInterestSuccessEvent
import com.dorralia.raftr.utils.NetworkUtils
import kotlin.io.readText
import retrofit2.Response
import timber.log.Timber

internal class InterestedClickHandler(
    private val event: InterestedClicked,
    private val model: MainViewModel
) {
    suspend fun run() {
        val post = event.post ?: return
        // A locally updated copy, keyed by pk as Int, wins over the event's post, so a click after
        // a successful mark sees isMyInterest true and unmarks.
        val updatedPost =
            if (model.repository.postsRepository.getUpdated().containsKey(post.pk.toInt())) {
                model.repository.postsRepository.getUpdated()[post.pk.toInt()]
            } else {
                event.post
            }

        // Null here can only come from a null value stored in the updated map, and it is handled
        // like not-interested, so interest is marked.
        if (updatedPost == null || !updatedPost.interest.isMyInterest) {
            // Any thrown exception is logged and becomes Error("No Internet", 0), so it reaches
            // the failure branch instead of escaping run.
            when (val response =
                try {
                    model.repository.markInterest(post).toRaftrResponse()
                } catch (e: Exception) {
                    Timber.e(e)
                    RaftrResponse.Error("No Internet", 0)
                }) {
                is RaftrResponse.Success -> {
                    (response.data as Post).also { post ->
                        post.interest = post.interest
                        model.bus.post(
                            SendInterestSuccessEvent(
                                event.view,
                                post,
                                event.actionBarBinding,
                                event.fromMySchedule
                            )
                        )
                        // Refetches the post by pk after the success event is posted, and marks
                        // explore data stale so it reloads.
                        model.getPost(post.pk.toInt())
                        Services.exploreRepository.setUpdateNeeded(true)
                    }
                }
                is RaftrResponse.Error, is RaftrResponse.ErrorForbidden -> {
                    model.bus.post(SendInterestFailedEvent())
                }
                is RaftrResponse.Pair -> {
                    // Pair is what toRaftrResponse returns for any non-2xx status; EmptySuccess
                    // falls to the empty else and posts no event.
                    model.bus.post(SendInterestFailedEvent())
                }
                else -> {}
            }

        } else {
            when (val response =
                try {
                    model.repository.unMarkInterest(post).toRaftrResponse()
                } catch (e: Exception) {
                    Timber.e(e)
                    RaftrResponse.Error("No Internet", 0)
                }) {
                is RaftrResponse.Success -> {
                    (response.data as Post).also { post ->
                        post.interest = post.interest
                        // Unlike the mark path, fromMySchedule is always passed as true here.
                        model.bus.post(
                            SendInterestSuccessEvent(
                                event.view,
                                post,
                                event.actionBarBinding,
                                true
                            )
                        )
                        model.getPost(post.pk.toInt())
                        Services.exploreRepository.setUpdateNeeded(true)
                    }
                }
                is RaftrResponse.Error, is RaftrResponse.ErrorForbidden -> {
                    model.bus.post(SendInterestFailedEvent())
                }
                is RaftrResponse.Pair -> {
                    model.bus.post(SendInterestFailedEvent())
                }
                else -> {}
            }
        }

    }
}

/**
 * Example: 200 with a body gives Success(body), 204 without one gives EmptySuccess, 200 without
 * one gives Error(-999), and 403 gives Pair typed by NetworkUtils.getErrorType from the code and
 * error body text.
 */
fun Response<*>.toRaftrResponse(): RaftrResponse<Any> {
    return if (this.isSuccessful) {
        val body = this.body()
        if (body != null)
            RaftrResponse.Success(body)
        else {
            if (this.code() == 204) {
                RaftrResponse.EmptySuccess
            } else {
                RaftrResponse.Error("Invalid response!", -999)
            }
        }
    } else {
        RaftrResponse.Pair(
            NetworkUtils.getErrorType(
                this.code(),
                this.errorBody()!!.charStream().readText()
            ),
            this.code(),
            this.errorBody(),
            this.message()
        )
    }
}
