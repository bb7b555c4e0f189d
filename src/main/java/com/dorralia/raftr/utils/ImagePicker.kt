package com.dorralia.raftr.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Intents that pick or take photos and videos. Captures are written to files of the app's
 * pictures folder, shared through the app's FileProvider ("<package>.fileprovider").
 */
object ImagePicker {

    @JvmField
    val SUPPORTED_MEDIA_TYPES = arrayOf("image/png", "image/jpg", "image/jpeg", "image/gif", "video/*")

    private val IMAGE_TYPES = arrayOf("image/png", "image/jpg", "image/jpeg", "image/gif")

    /** A new empty JPEG file for the camera to write into. */
    @JvmStatic
    fun createImageFile(context: Context?): File {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val dir = context!!.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES) ?: context.cacheDir
        return File.createTempFile("JPEG_${stamp}_", ".jpg", dir)
    }

    private fun uriFor(context: Context, file: File?): Uri? =
        file?.let { FileProvider.getUriForFile(context, context.packageName + ".fileprovider", it) }

    @JvmStatic
    fun createTakePhotoIntent(context: Context?, file: File?): Intent =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            uriFor(context!!, file)?.let { putExtra(MediaStore.EXTRA_OUTPUT, it) }
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

    /** A chooser between taking a photo into [file] and recording a video. */
    @JvmStatic
    fun createTakePhotoOrVideoIntent(context: Context?, file: File?): Intent =
        Intent.createChooser(createTakePhotoIntent(context, file), null).apply {
            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(Intent(MediaStore.ACTION_VIDEO_CAPTURE)))
        }

    @JvmStatic
    fun createPickPhotoIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "image/*"
        putExtra(Intent.EXTRA_MIME_TYPES, IMAGE_TYPES)
    }

    @JvmStatic
    fun createPickPhotoOrVideoIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "*/*"
        putExtra(Intent.EXTRA_MIME_TYPES, SUPPORTED_MEDIA_TYPES)
    }

    /**
     * A chooser titled [title] for picking an image, with the camera and video picking added when
     * asked for.
     */
    @JvmStatic
    fun getPickImageIntent(context: Context?, title: String?, includeCamera: Boolean, includeVideo: Boolean): Intent {
        val pick = if (includeVideo) createPickPhotoOrVideoIntent() else createPickPhotoIntent()
        return Intent.createChooser(pick, title).apply {
            if (includeCamera && context != null) {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(createTakePhotoIntent(context, null)))
            }
        }
    }
}
