/*
 * Uploads one multipart image part through the shared RaftrApiService instance, as a function
 * object that can map poll option images.
 */
package com.dorralia.raftr.viewmodel

import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.ImageResponse

import io.reactivex.ObservableSource

import okhttp3.MultipartBody

object UploadPollOptionsImages : (MultipartBody.Part) -> ObservableSource<out ImageResponse> {
    override fun invoke(image: MultipartBody.Part): ObservableSource<out ImageResponse> =
        RaftrApiService.getInstance().uploadImage(image)
}
