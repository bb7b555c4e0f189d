/*
 * Gathers the repositories MainViewModel needs and adds a few calls of its own through MainApi.
 * The public repository vals are used directly by the view model. The interest and image
 * repositories are private, so they are reached only through markInterest, unMarkInterest and
 * uploadImage. getMyRaftsResponse pages through every raft the user belongs to.
 */
package com.dorralia.raftr.main.ui

import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.campusapp.CampusAppRepository
import com.dorralia.raftr.importantnudge.api.AlertMessageRepository
import com.dorralia.raftr.repository.images.ImagesRepository
import com.dorralia.raftr.repository.interest.InterestRepository
import com.dorralia.raftr.repository.messages.MessagesRepository
import com.dorralia.raftr.repository.notifications.NotificationsRepository
import com.dorralia.raftr.repository.posts.PostsRepository
import com.dorralia.raftr.repository.user.UserRepository
import com.dorralia.raftr.userevent.UserEventRepository
import timber.log.Timber

/** The repositories the main screen works with, plus its own post and raft actions. */
class MainRepository(
    private val client: MainClient,
    val postsRepository: PostsRepository,
    val userRepository: UserRepository,
    val messagesRepository: MessagesRepository,
    val notificationsRepository: NotificationsRepository,
    val alertMessageRepository: AlertMessageRepository,
    val campusAppRepository: CampusAppRepository,
    val userEventRepository: UserEventRepository,
    private val interestRepository: InterestRepository,
    private val imagesRepository: ImagesRepository
) {
    /**
     * A getter, so every read runs client.getApi() again rather than keeping one service.
     */
    val api: MainApi get() = client.getApi()

    suspend fun markInterest(post: Post) = interestRepository.markEventInterest(post.pk)

    suspend fun unMarkInterest(post: Post) = interestRepository.unMarkEventInterest(post.pk)

    /**
     * Sends the body {reaction: emoji}, as MainApi documents for reactToPost.
     */
    suspend fun reactToPost(post: Post, emoji: String) = api.reactToPost(post.pk, mapOf("reaction" to emoji))

    suspend fun removePostReaction(post: Post, group: String) = api.removePostReaction(post.pk, group)

    suspend fun uploadImage(image: okhttp3.MultipartBody.Part) = imagesRepository.uploadImage(image)

    /** All the user's rafts, page by page; what could not be loaded is left out. */
    suspend fun getMyRaftsResponse(): List<Raft> {
        val rafts = mutableListOf<Raft>()
        var page = 1
        try {
            while (true) {
                // For an unsuccessful HTTP response body() is null, which stops paging and keeps
                // the pages already read.
                val body = api.getMyRafts(page, RAFTS_PAGE_SIZE).body() ?: break
                rafts.addAll(body.result)
                // Stops once no next link is given. For example, 120 rafts at 50 per page take
                // pages 1, 2 and 3, holding 50, 50 and 20.
                if (body.links.next == null) break
                page++
            }
        } catch (e: Exception) {
            // An exception on any page is logged, and the rafts gathered so far are still
            // returned. A caller cannot tell a partial list from a full one.
            Timber.e(e)
        }
        return rafts
    }

    private companion object {
        /**
         * The limit sent on every page request.
         */
        const val RAFTS_PAGE_SIZE = 50
    }
}
