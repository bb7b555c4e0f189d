/*
 * Gathers every backend call the composers make behind one class. It draws on the post composer
 * API, the image, video and user repositories, and the list item client. Content URIs and local
 * files are turned into upload bodies here, using the application context, before each call is
 * wrapped.
 */
package com.dorralia.raftr.composer

import android.net.Uri
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.composer.entities.PostBody
import com.dorralia.raftr.events.raftinfo.LocationBody
import com.dorralia.raftr.repository.images.ImagesRepository
import com.dorralia.raftr.repository.listItem.ListItemClient
import com.dorralia.raftr.repository.user.UserRepository
import com.dorralia.raftr.repository.videos.VideosRepository
import com.dorralia.raftr.utils.FileUtils
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/** The backend calls of the post, event, poll and list composers, each mapped by [raftrCall]. */
class PostComposerRepository(
    private val client: PostComposerClient,
    private val imagesRepository: ImagesRepository,
    private val videosRepository: VideosRepository,
    private val userRepository: UserRepository,
    private val listItemClient: ListItemClient
) {
    /**
     * A getter, so the application is looked up on each use rather than held by the repository.
     */
    private val context get() = RaftrApplication.getRaftrApplication()

    suspend fun createPost(body: PostBody) = raftrCall { client.api.createPost(body) }

    suspend fun updatePost(pk: Int, body: PostBody) = raftrCall { client.api.updatePost(pk, body) }

    suspend fun uploadImage(uri: Uri) = raftrCall { imagesRepository.uploadImage(FileUtils.getImageFromMemory(context, uri)) }

    /**
     * Used for poll option images, which the screen has already packed as multipart parts.
     */
    suspend fun uploadImage(part: MultipartBody.Part) = raftrCall { imagesRepository.uploadImage(part) }

    /**
     * The GIF is sent by its URL string, not uploaded as a file.
     */
    suspend fun uploadGiphy(url: String) = raftrCall { imagesRepository.uploadGiphy(url) }

    suspend fun uploadVideo(uri: Uri) = raftrCall { videosRepository.uploadVideo(FileUtils.getVideoFromMemory(context, uri)) }

    suspend fun uploadAttachment(file: File) = raftrCall {
        // The file goes as a form part named file, with a generic binary media type whatever its
        // real kind.
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("application/octet-stream".toMediaTypeOrNull()))
        client.api.uploadAttachment(part)
    }

    suspend fun getAliasToken(aliasPk: Int) = raftrCall { client.api.getAliasToken(aliasPk) }

    suspend fun searchUsers(communityPk: Int, query: String, page: Int) =
        raftrCall { userRepository.searchCommunityMembers(communityPk, query, page) }

    suspend fun createContentList(listType: Int) = raftrCall { client.api.createContentList(mapOf("list_type" to listType)) }

    suspend fun updateContentList(pk: Int, body: Map<String, Any?>) = raftrCall { client.api.updateContentList(pk, body) }

    suspend fun getListItems(contentListId: Int, tasks: Boolean, page: Int) =
        raftrCall { client.api.getListItems(contentListId, if (tasks) 1 else 0, page, LIST_LIMIT) }

    suspend fun getSuggestedLocations(page: Int) = raftrCall { listItemClient.api.getSuggestedLocations(page) }

    suspend fun getLocation(placeId: String?) = raftrCall { listItemClient.api.getLocationFromPlaceId(LocationBody(placeId)) }

    companion object {
        /**
         * Page size of list item requests; the view model keeps asking for pages until a reply has
         * no next link.
         */
        const val LIST_LIMIT = 50
    }
}
