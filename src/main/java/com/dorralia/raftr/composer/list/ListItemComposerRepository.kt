/*
 * Forwards the list item composers' requests to the list item API client and to the image and
 * video repositories. Each request is wrapped in raftrCall, and the view model matches the result
 * as a RaftrResponse.
 */
package com.dorralia.raftr.composer.list

import android.net.Uri
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.api.entities.body.CreateListItemBody
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.events.raftinfo.LocationBody
import com.dorralia.raftr.repository.images.ImagesRepository
import com.dorralia.raftr.repository.listItem.ListItemClient
import com.dorralia.raftr.repository.videos.VideosRepository
import com.dorralia.raftr.utils.FileUtils

/** The calls of the list item composers: items, their media and their locations. */
class ListItemComposerRepository(
    private val client: ListItemClient,
    private val imagesRepository: ImagesRepository,
    private val videosRepository: VideosRepository
) {
    /**
     * Read from the application on each use, so the repository keeps no context of its own.
     */
    private val context get() = RaftrApplication.getRaftrApplication()

    suspend fun getListItem(pk: Int) = raftrCall { client.api.getListItem(pk) }

    suspend fun createListItem(body: CreateListItemBody) = raftrCall { client.api.createListItem(body) }

    suspend fun editListItem(pk: Int, body: CreateListItemBody) = raftrCall { client.api.editListItem(pk, body) }

    suspend fun deleteListItem(pk: Int) = raftrCall { client.api.deleteListItem(pk) }

    suspend fun getSuggestedLocations(page: Int) = raftrCall { client.api.getSuggestedLocations(page) }

    suspend fun getLocation(placeId: String?) = raftrCall { client.api.getLocationFromPlaceId(LocationBody(placeId)) }

    /**
     * FileUtils first reads the picked Uri into a file, inside the raftrCall block, and only then
     * is the file uploaded. uploadVideo does the same for videos.
     */
    suspend fun uploadImage(uri: Uri) = raftrCall { imagesRepository.uploadImage(FileUtils.getImageFromMemory(context, uri)) }

    suspend fun uploadVideo(uri: Uri) = raftrCall { videosRepository.uploadVideo(FileUtils.getVideoFromMemory(context, uri)) }
}
