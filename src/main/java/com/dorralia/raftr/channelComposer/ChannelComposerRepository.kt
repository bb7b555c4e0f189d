/*
 * Gathers the three calls the channel composer needs behind one dependency, each forwarding to a
 * shared repository. Every method returns the Retrofit Response as it is, leaving raftrCall in the
 * view model to classify it. The upload and the creation are separate calls, so the view model
 * orders them itself.
 */
package com.dorralia.raftr.channelComposer

import com.dorralia.raftr.api.entities.ImageResponse
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.body.CreateChannelBody
import com.dorralia.raftr.repository.chatroom.ChatRoomRepository
import com.dorralia.raftr.repository.images.ImagesRepository
import com.dorralia.raftr.repository.user.UserRepository
import okhttp3.MultipartBody
import retrofit2.Response

/** Creates a channel: its icon upload, the channel itself and the composer's tooltip. */
class ChannelComposerRepository(
    private val userRepository: UserRepository,
    private val imagesRepository: ImagesRepository,
    private val chatRoomRepository: ChatRoomRepository
) {
    suspend fun fetchTooltip(pk: Int): Response<Tooltip> = userRepository.fetchTooltip(pk)

    /**
     * Its returned pk is what the view model passes as the new channel's avatar.
     */
    suspend fun uploadImage(image: MultipartBody.Part): Response<ImageResponse> = imagesRepository.uploadImage(image)

    /**
     * Takes a body already carrying the avatar pk, so uploadImage has to finish first.
     */
    suspend fun createChannel(body: CreateChannelBody): Response<Room> = chatRoomRepository.createChatRoom(body)
}
