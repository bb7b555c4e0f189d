/*
 * Passes the composer's requests to the user, image and raft repositories unchanged and returns
 * their raw Retrofit responses. Status and body checks therefore stay with the caller.
 */
package com.dorralia.raftr.raftComposer

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.ContactBody
import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.repository.images.ImagesRepository
import com.dorralia.raftr.repository.raft.RaftRepository
import com.dorralia.raftr.repository.user.UserRepository
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response

/** What the raft composer needs besides the create call: tooltip, locations, icon upload, contact. */
class RaftComposerRepository(
    private val userRepository: UserRepository,
    private val imagesRepository: ImagesRepository,
    private val raftRepository: RaftRepository
) {
    /**
     * The tooltip pk goes straight to the user repository.
     */
    suspend fun fetchTooltip(pk: Int): Response<Tooltip> = userRepository.fetchTooltip(pk)

    /**
     * page and limit are passed through as given; nothing here pages further.
     */
    suspend fun getSuggestedLocations(page: Int, limit: Int): Response<PagedResult<CommunityLocation>> =
        raftRepository.getSuggestedLocations(page, limit)

    /** Asks the community's admins, e.g. to allow a private raft. */
    suspend fun contact(communityPk: Int, message: String): Response<ResponseBody> =
        userRepository.contact(communityPk, ContactBody(message))

    /**
     * The image must already be wrapped as a multipart part. The response body describes the
     * uploaded image.
     */
    suspend fun uploadImage(image: MultipartBody.Part): Response<ImageResponse> = imagesRepository.uploadImage(image)
}
