package com.dorralia.raftr.utils

import android.annotation.TargetApi
import android.content.ContentResolver
import android.net.Uri
import android.os.Build
import android.provider.BaseColumns
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Log
import androidx.core.util.Pair
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.dorralia.raftr.RaftrApplication
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class SAFHelper {
    /**
     * A single thread runs copies one at a time, in call order.
     */
    private val mExecutor: Executor = Executors.newSingleThreadExecutor()

    /**
     * Opens a file using Storage Access Framework (SAF).
     *
     * @param contentResolver The Android ContentResolver.
     * @param uri The file URI.
     * @param destinationFolder The folder below the app files directory to copy the file into.
     * @return A Task with the file id and the copied file.
     */
    fun openFileUsingStorageAccessFramework(
        contentResolver: ContentResolver,
        uri: Uri,
        destinationFolder: String = "/attachments"
    ): Task<Pair<String, File>> {
        return Tasks.call(mExecutor, Callable {
            var name: String
            var id: String? = null

            // Only the first row is read. Wrapping DISPLAY_NAME in File(...).name keeps just the
            // last path segment.
            contentResolver.query(uri, null, null, null, null).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    name = File(
                        cursor.getString(
                            cursor.getColumnIndex(
                                OpenableColumns.DISPLAY_NAME
                            )
                        )
                    ).name
                    val columnIndex = cursor.getColumnIndex(BaseColumns._ID)
                    if (columnIndex != -1) {
                        id = cursor.getString(columnIndex)
                    }
                } else {
                    // An empty or null cursor fails the task before any folder is created.
                    throw IOException("Empty cursor returned for file.")
                }
            }

            val targetDir =
                File(RaftrApplication.raftrApplication.filesDir.absolutePath + destinationFolder + File.separator + UUID.randomUUID())
            targetDir.mkdirs()

            val extension = PathUtil.getFileExtension(name)
            var targetName: String = name
            // For example, "report" becomes "report.pdf" and "Budget.gsheet" becomes "Budget.pdf".
            if (TextUtils.isEmpty(extension)) {
                // No extension means the file is saved as a pdf.
                targetName += ".pdf"
            } else if (extension == "gsheet" || extension == "gdoc") {
                // Cloud files converted to pdf.
                targetName = targetName.replace(".$extension", ".pdf")
            }
            val file = File(targetDir, targetName)
            // The name must resolve to a direct child of targetDir. Any name that canonicalizes
            // outside it fails the task.
            if (!file.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
                throw IOException("Invalid file name.")
            }
            if (file.exists()) {
                // Already present: return only the name.
                return@Callable Pair.create(targetName, null)
            }
            try {
                // Try to open the file.
                val inputStream: InputStream?
                if (isVirtualFile(contentResolver, uri)) {
                    inputStream = getInputStreamForVirtualFile(
                        contentResolver,
                        uri,
                        "application/pdf"
                    )
                } else {
                    inputStream = contentResolver.openInputStream(uri)
                }
                inputStream!!.use { input ->
                    FileOutputStream(file).use { outputStream ->
                        val buffer = ByteArray(1024)
                        var size: Int
                        while (input.read(buffer).also { size = it } != -1) {
                            outputStream.write(buffer, 0, size)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("Exception", "File write failed: $e")
                throw e
            }

            Pair.create(id, File(targetDir, targetName))
        })
    }

    /**
     * Test if the URI belongs to Google Drive.
     *
     * @param contentResolver The Android ContentResolver.
     * @param uri The file URI.
     * @return true if the URI belongs to Google Drive.
     */
    fun isGoogleDriveFile(contentResolver: ContentResolver, uri: Uri?): Boolean {
        // True exactly when the first row carries a non-null _ID value.
        var id: String? = null
        val cursor = contentResolver.query(uri!!, null, null, null, null)
        if (cursor != null && cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndex(BaseColumns._ID)
            if (columnIndex != -1) {
                id = cursor.getString(columnIndex)
            }
        }
        cursor?.close()
        return id != null
    }

    companion object {
        /**
         * Is this a virtual file?
         *
         * @param contentResolver The Android ContentResolver.
         * @param uri The file URI.
         * @return Whether the URI is a virtual file.
         */
        @TargetApi(Build.VERSION_CODES.N)
        private fun isVirtualFile(contentResolver: ContentResolver, uri: Uri): Boolean {
            // Only document URIs carry COLUMN_FLAGS, so any other URI counts as not virtual.
            if (!DocumentsContract.isDocumentUri(RaftrApplication.raftrApplication, uri)) {
                return false
            }
            val cursor = contentResolver.query(
                uri, arrayOf(DocumentsContract.Document.COLUMN_FLAGS), null, null, null
            )!!
            // An empty cursor yields flags of 0, which means not virtual.
            val flags = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            return (flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0
        }

        /**
         * Convert a virtual file to an input stream.
         *
         * @param contentResolver The Android ContentResolver.
         * @param uri The file URI.
         * @param mimeTypeFilter The conversion format.
         * @return An open input stream or null on error.
         * @throws IOException If the mime type isn't supported.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Throws(IOException::class)
        private fun getInputStreamForVirtualFile(
            contentResolver: ContentResolver,
            uri: Uri,
            mimeTypeFilter: String?
        ): InputStream? {
            // Lists the stream types the provider can produce that match the filter; the first
            // match is opened.
            val openableMimeTypes =
                contentResolver.getStreamTypes(uri, mimeTypeFilter)
            if (openableMimeTypes == null || openableMimeTypes.isEmpty()) {
                throw FileNotFoundException()
            }
            val typedFileDescriptor = contentResolver
                .openTypedAssetFileDescriptor(uri, openableMimeTypes[0], null)
            // Null when the provider returns no descriptor.
            return typedFileDescriptor?.createInputStream()
        }
    }
}
