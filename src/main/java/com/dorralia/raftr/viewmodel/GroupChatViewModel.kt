package com.dorralia.raftr.viewmodel

import android.content.Context
import android.net.Uri
import androidx.core.util.Pair as AndroidPair
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorralia.raftr.activities.GroupMessage
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseApiClient
import com.dorralia.raftr.repository.images.ImagesRepository
import com.dorralia.raftr.utils.FileUtils
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.PATCH
import retrofit2.http.Path
import timber.log.Timber
import java.io.File

/**
 * The state of one group chat being written in: the [room], the media and files waiting to be
 * sent, the quoted message and the message being edited. Edits are sent by [sendEditedMessage],
 * which uploads the waiting media first; results go to [liveData].
 */
class GroupChatViewModel(
    /** Gives the screen's texts (the application context). */
    val resourceProvider: Context,
    private val imagesRepository: ImagesRepository,
) : ViewModel() {

    val liveData = MutableLiveData<GroupChatStatus>()

    var room: Room? = null
    var user: Profile? = null
    var quoteMessageId: Int? = null
    var editedMessage: MessageDetail? = null

    /** Picked media waiting to be sent: the local uri, and whether it is an image. */
    val attachedMedia: MutableList<Pair<Uri, Boolean>> = ArrayList()
    val attachments: MutableList<Attachment> = ArrayList()

    /** Pks of the media uploaded for the message being sent, added to its images. */
    val imageIds: MutableList<Int?> = ArrayList()

    /** Messages being sent, by a local id, until the server answers. */
    val localMessagesQueue: MutableMap<Int, GroupMessage> = HashMap()

    private val client = EditMessageClient()

    /** Adds a copied file (name and file) to the media to send, or asks for it to be cropped first. */
    fun copyFileAndSetSelected(isImage: Boolean, file: AndroidPair<String, File>, cropNeeded: Boolean) {
        val copied = file.second ?: return
        val uri = Uri.fromFile(copied)
        if (isImage && cropNeeded) {
            liveData.value = GroupChatStatus.CropImage(uri)
            return
        }
        attachedMedia.add(uri to isImage)
        liveData.value = GroupChatStatus.MediaSelected(attachedMedia.toList())
    }

    /** Uploads the message's waiting images; false when one fails (videos cannot be sent here). */
    suspend fun uploadAttachedMedia(context: Context, groupMessage: GroupMessage, isEdit: Boolean): Boolean {
        for ((uri, isImage) in groupMessage.attachedMedia.orEmpty()) {
            if (!isImage) return false
            val pk = try {
                imagesRepository.uploadImage(FileUtils.getImageFromMemory(context, uri)).body()?.pk
            } catch (e: Exception) {
                Timber.e(e)
                null
            } ?: return false
            imageIds.add(pk)
        }
        if (isEdit) groupMessage.attachedMedia?.clear()
        return true
    }

    /** Saves an edit of message [pk] with the uploaded images added; null when it fails. */
    suspend fun editMessage(pk: Int, message: GroupMessage): MessageDetail? = try {
        val body = if (imageIds.isEmpty()) message else message.copy(images = message.images.orEmpty() + imageIds)
        client.api.editMessage(pk, body).body()
    } catch (e: Exception) {
        Timber.e(e)
        null
    }

    private interface EditMessageApi {
        @PATCH("/api/message/{pk}/")
        suspend fun editMessage(@Path("pk") pk: Int, @Body message: GroupMessage): Response<MessageDetail>
    }

    private class EditMessageClient : BaseApiClient() {
        val api: EditMessageApi
            get() {
                create("https://restapi.example", Services.getHttpClient(), Services.gson)
                return retrofit.create(EditMessageApi::class.java)
            }
    }
}
