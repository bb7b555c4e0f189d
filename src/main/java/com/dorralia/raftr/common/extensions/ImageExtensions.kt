package com.dorralia.raftr.common.extensions

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.dorralia.raftr.R
import com.dorralia.raftr.utils.SharpUtils
import com.dorralia.raftr.utils.loadUsingSharp
import com.dorralia.raftr.api.entities.body.SharpEditResize
import com.dorralia.raftr.api.entities.body.SharpEdits

/** Loads [url] as it is. */
fun ImageView.loadImage(url: String?) {
    Glide.with(context).load(url).into(this)
}

/** Loads [url] as it is into [imageView]. */
@JvmName("loadImageInto")
fun loadImage(imageView: ImageView, url: String?) = imageView.loadImage(url)

/** Loads [url] resized to a thumbnail through the resize CDN. */
fun ImageView.loadImageSharp(url: String?) {
    loadUsingSharp(url, this, R.dimen.sharp_square_thumbnail_size, context)
}

/** Loads an author's picture, resized and cut to a circle. */
fun loadAuthorImageSharp(imageView: ImageView, url: String?) {
    if (url.isNullOrEmpty()) {
        imageView.setImageDrawable(null)
        return
    }
    val size = imageView.resources.getDimensionPixelSize(R.dimen.sharp_square_profile_size)
    val source = SharpUtils.getSharpUrl(url, SharpEdits(resize = SharpEditResize(width = size, height = size)))
    Glide.with(imageView.context).load(source).transform(CircleCrop()).into(imageView)
}
