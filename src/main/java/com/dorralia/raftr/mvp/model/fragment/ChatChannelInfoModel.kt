/*
 * Keeps the current channel in room and changes it through the server: getRoom loads it,
 * updateImage uploads a picture and patches the channel with it, and leave quits it. Every request
 * goes through call, which subscribes on the io scheduler, delivers on the main thread and posts
 * ChannelInfoFailed for any error. room must be set first, by getRoom or by assignment, because
 * updateImage and leave return silently while it is null.
 */
package com.dorralia.raftr.mvp.model.fragment

import android.content.Context
import android.net.Uri
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.utils.ImageUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/** Loads a channel, changes its image, or leaves it; results go out on the bus. */
class ChatChannelInfoModel : BaseFragmentModel() {

    class RoomReceived(val room: Room)
    class ChannelLeft(val room: Room)
    class ChannelInfoFailed(val message: String?)

    var room: Room? = null

    private fun <T : Any> call(source: Observable<T>, onResult: (T) -> Unit) {
        compositeSubscription.add(source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<T>() {
                override fun onNext(t: T) = onResult(t)
                override fun onError(e: Throwable) {
                    bus.post(ChannelInfoFailed(e.message))
                }
            }))
    }

    fun getRoom(roomPk: String) = call(RaftrApiService.getInstance().getChatRoom(roomPk)) {
        // Stored before posting, so later updateImage and leave calls act on this channel.
        room = it
        bus.post(RoomReceived(it))
    }

    /** Uploads the picked image, then makes it the channel's. */
    fun updateImage(context: Context, uri: Uri) {
        val room = room ?: return
        // The resize and compression run on the calling thread, before the request is subscribed
        // on the io scheduler.
        val file = ImageUtils.resizeAndCompressImage(context, uri)
        val part = MultipartBody.Part.createFormData("image", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
        val api = RaftrApiService.getInstance()
        // The channel is patched only after the upload succeeds, with the new image's pk as
        // image_id. The channel returned by the patch replaces room.
        call(api.uploadImage(part).flatMap { api.patchChatRoomObservable(room.pk.toString(), mapOf("image_id" to it.pk)) }) {
            this.room = it
            bus.post(RoomReceived(it))
        }
    }

    fun leave() {
        val room = room ?: return
        // Posts the room captured when leave was called, not whatever room holds when the answer
        // arrives.
        call(RaftrApiService.getInstance().leaveChannel(room.pk.toString())) { bus.post(ChannelLeft(room)) }
    }
}
