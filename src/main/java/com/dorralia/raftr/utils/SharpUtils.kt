package com.dorralia.raftr.utils

import android.util.Base64
import com.dorralia.raftr.api.Services
import com.dorralia.raftr.api.entities.body.SharpBody
import com.dorralia.raftr.api.entities.body.SharpEdits

/**
 * Requests for the image-resize CDN: the JSON of a [SharpBody] (the image and its edits), encoded
 * in base64 as the path of [HOST].
 */
object SharpUtils {

    const val HOST = "https://img.images.example/"

    @JvmStatic
    fun getSharpBody(source: String?, edits: SharpEdits?): SharpBody = SharpBody(key = source, edits = edits)

    @JvmStatic
    fun getEncodedSharpBody(body: SharpBody): String =
        Base64.encodeToString(Services.gson.toJson(body).toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)

    /** The CDN address of [source] resized by [edits]. */
    @JvmStatic
    fun getSharpUrl(source: String?, edits: SharpEdits?): String = HOST + getEncodedSharpBody(getSharpBody(source, edits))
}
