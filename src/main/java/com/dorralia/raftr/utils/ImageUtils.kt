/*
 * Prepares images for upload, turns drawable resources into bitmaps, and saves remote images to
 * the device's gallery. Resizing decodes twice, first bounds only and then with a power-of-two
 * subsample, and then scales exactly, so a large photo is never decoded at full size.
 */
package com.dorralia.raftr.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dorralia.raftr.api.entities.Post
import java.io.File
import java.io.FileOutputStream

/**
 * Image resizing, saving and drawing.
 */
object ImageUtils {

    private const val MAX_SIDE = 1920
    private const val JPEG_QUALITY = 80

    /** The image at [uri] scaled down to at most 1920 px a side, as a JPEG file of the cache. */
    @JvmStatic
    fun resizeAndCompressImage(context: Context, uri: Uri?): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample while the halved side still reaches 1920. For an 8000 px side: 4000
        // gives 2, 2000 gives 4, and 1000 stops, so the decode is about 2000 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        // The stream is opened again because the bounds pass already consumed the first one.
        val bitmap = context.contentResolver.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }!!
        // Finishes the exact fit: 2000 px gives scale 0.96 and so 1920 px. Images whose longest
        // side is at most 1920 get a scale of at least 1 and keep their size.
        val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        } else bitmap
        val file = File(context.cacheDir, "resized_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return file
    }

    @JvmStatic
    fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap {
        val drawable: Drawable = ContextCompat.getDrawable(context, drawableId)!!
        // coerceAtLeast(1) is needed because createBitmap rejects zero sizes, and drawables
        // without an intrinsic size report -1.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /** Downloads the image at [url] and adds it to the device's pictures. */
    @JvmStatic
    fun saveImageToGallery(context: Context, url: String?) {
        if (url.isNullOrEmpty()) return
        // Glide loads asynchronously, so this returns at once and the image is written later in
        // onResourceReady. If the insert returns null, nothing is saved.
        Glide.with(context).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "raftr_${System.currentTimeMillis()}.jpg")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                }
                val resolver = context.contentResolver
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let { target ->
                    resolver.openOutputStream(target)?.use { resource.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                }
            }

            // Nothing needs releasing, since the bitmap is not kept after it is written.
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    /** Makes [button] download the post's video. */
    @JvmStatic
    fun setVideoDownloadListener(context: Context, button: View, post: Post) {
        button.setOnClickListener {
            // The video is read at click time, so a video set on the post later is used; a post
            // without one makes the click do nothing.
            val video = post.video ?: return@setOnClickListener
            FileUtils.downloadFile(context, "video_${post.pk}.mp4", video.downloadUrl)
        }
    }
}
