package com.dorralia.raftr.utils

import android.app.DownloadManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import com.dorralia.raftr.RaftrApplication
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Files picked, downloaded, uploaded and kept in the cache.
 */
object FileUtils {

    @JvmField
    val SUPPORTED_MIMETYPES = arrayOf(
        "application/pdf", "application/msword", "text/plain", "text/csv",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    )

    @JvmField
    val SUPPORTED_EXTENSIONS = listOf("pdf", "doc", "docx", "txt", "csv", "xls", "xlsx", "ppt", "pptx")

    private const val TEMP_DIR = "temp"
    private val executor = Executors.newSingleThreadExecutor()

    private fun tempDir(context: Context): File = File(context.cacheDir, TEMP_DIR).apply { mkdirs() }

    @JvmStatic
    fun isImage(context: Context, uri: Uri?): Boolean {
        if (uri == null) return false
        val type = context.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtensionFromUri(context, uri))
        return type?.startsWith("image/") == true
    }

    /** The extension of the file at [uri], from its type or else from its name; lower case. */
    @JvmStatic
    fun getExtensionFromUri(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        val fromType = context.contentResolver.getType(uri)
            ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        return (fromType ?: MimeTypeMap.getFileExtensionFromUrl(uri.toString()).takeIf { it.isNotEmpty() }
            ?: uri.lastPathSegment?.substringAfterLast('.', ""))?.lowercase(Locale.ROOT)
    }

    private fun displayName(context: Context, uri: Uri): String {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
        }
        return uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    }

    /** Copies the content at [uri] into the cache, so it can be uploaded as a file. */
    @JvmStatic
    fun copyToCache(context: Context, uri: Uri): File {
        if (uri.scheme == "file") return File(uri.path!!)
        val file = File(tempDir(context), "${System.currentTimeMillis()}_${displayName(context, uri)}")
        context.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(file).use { input.copyTo(it) }
        }
        return file
    }

    private fun part(context: Context, uri: Uri, field: String): MultipartBody.Part {
        val file = copyToCache(context, uri)
        val type = context.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        return MultipartBody.Part.createFormData(field, file.name, file.asRequestBody(type?.toMediaTypeOrNull()))
    }

    /** The image at [uri] as the "image" part of an upload. */
    @JvmStatic
    fun getImageFromMemory(context: Context, uri: Uri?): MultipartBody.Part = part(context, uri!!, "image")

    /** The video at [uri] as the "video" part of an upload. */
    @JvmStatic
    fun getVideoFromMemory(context: Context, uri: Uri?): MultipartBody.Part = part(context, uri!!, "video")

    /** Hands the download of [url] to the system, saved under [fileName] in Downloads. */
    @JvmStatic
    fun downloadFile(context: Context, fileName: String?, url: String?) {
        if (url.isNullOrEmpty()) return
        val name = fileName ?: Uri.parse(url).lastPathSegment ?: "download"
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    /** Writes [bitmap] as a JPEG in the cache, for cropping; null when it could not be written. */
    @JvmStatic
    fun downloadCropFile(context: Context, bitmap: Bitmap?): File? {
        if (bitmap == null) return null
        return try {
            File(tempDir(context), "crop_${System.currentTimeMillis()}.jpg").also { file ->
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
        } catch (e: java.io.IOException) {
            null
        }
    }

    @JvmStatic
    fun deleteAllTempFiles() {
        deleteFilesOnFolder(File(RaftrApplication.getRaftrApplication().cacheDir, TEMP_DIR))
    }

    /** Deletes the files inside [folder], keeping the folder. */
    @JvmStatic
    fun deleteFilesOnFolder(folder: File) {
        folder.listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * Prepares the video at [uri] for upload in a file of the cache, reporting to [listener] and
     * then [onSuccess] with the file's uri. No transcoder is bundled here, so the video is kept as
     * it is. False when the video cannot be read.
     */
    @JvmStatic
    @JvmOverloads
    fun performVideoCompression(
        context: Context, uri: Uri, listener: CompressionListener, onSuccess: ((Uri) -> Unit)? = null
    ): Boolean {
        val input = try {
            context.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            null
        } ?: return false
        input.close()
        val main = Handler(Looper.getMainLooper())
        listener.onStart(0)
        executor.execute {
            try {
                val file = copyToCache(context, uri)
                main.post {
                    listener.onProgress(0, 100f)
                    listener.onSuccess(0, file.length(), file.path)
                    onSuccess?.invoke(Uri.fromFile(file))
                }
            } catch (e: Exception) {
                main.post { listener.onFailure(0, e.message ?: "") }
            }
        }
        return true
    }
}
