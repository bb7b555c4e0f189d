/*
 * Labels a post reply's media. A video gives VIDEO even if there is also an image, a GIF extension
 * gives GIF, any other image gives IMAGE, and no media gives NONE.
 */
package com.dorralia.raftr.common.extensions

import android.content.Context
import android.net.Uri
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.utils.FileUtils
import java.util.Locale

fun PostReply.mediaType(context: Context): String {
    var result = ""
    image?.let {
        val uri = Uri.parse(image.url)
        result = getMediaType(context, uri)
    }
    video?.let {
        result = "VIDEO"
    }
    return result.ifEmpty { "NONE" }
}

private fun getMediaType(context: Context, uri: Uri?): String {
    var result: String = "IMAGE"

    // If the extension is null, the IMAGE default stays.
    val ext = FileUtils.getExtensionFromUri(context, uri)?.lowercase(Locale.getDefault())

    ext?.let {
        if (ext.contains("gif")) result = "GIF"
    }

    return result
}
