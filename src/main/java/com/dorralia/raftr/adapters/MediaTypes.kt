package com.dorralia.raftr.adapters

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dorralia.raftr.api.entities.ImageResponse
import jp.wasabeef.glide.transformations.BlurTransformation
import java.util.Locale

/** The MIME type of the media at [uri] (such as "image/gif"), from its content or its name. */
fun getMediaType(context: Context, uri: Uri?): String? {
    if (uri == null) return null
    if (uri.scheme == "content") context.contentResolver.getType(uri)?.let { return it }
    val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase(Locale.ROOT)
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
}

/** Loads [image] blurred, as the backdrop behind a picture. */
fun loadBlurredImage(imageView: ImageView, image: ImageResponse?) {
    Glide.with(imageView.context)
        .load(image?.url)
        .apply(RequestOptions.bitmapTransform(BlurTransformation(15)))
        .into(imageView)
}
