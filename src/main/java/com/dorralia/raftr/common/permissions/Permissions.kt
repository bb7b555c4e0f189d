package com.dorralia.raftr.common.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * The runtime permissions each feature needs on this Android version, and checks of them.
 */
object Permissions {

    /** Photos and videos: the media permissions from Android 13, else storage reading. */
    val galleryPermissions: Array<String>
        @JvmName("galleryPermissionsArray") get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    @JvmStatic
    fun getGalleryPermissions(): Array<String> = galleryPermissions

    /** The camera, plus the gallery permissions for saving and reading the capture. */
    val cameraPermissions: Array<String>
        @JvmName("cameraPermissionsArray") get() = arrayOf(Manifest.permission.CAMERA) + galleryPermissions

    @JvmStatic
    fun getCameraPermissions(): Array<String> = cameraPermissions

    val locationPermissions: Array<String>
        @JvmName("locationPermissionsArray") get() =
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @JvmStatic
    fun getLocationPermissions(): Array<String> = locationPermissions

    /** Writing to shared storage; not needed (empty) from Android 10. */
    @JvmField
    val writeStoragePermission: Array<String> =
        if (Build.VERSION.SDK_INT >= 29) emptyArray() else arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @JvmField
    val notificationsPermissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()

    private fun Context.hasAll(permissions: Array<String>) =
        permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

    @JvmStatic
    fun hasGalleryPermissions(context: Context?): Boolean = context?.hasAll(galleryPermissions) == true

    @JvmStatic
    fun hasCameraPermission(context: Context?): Boolean = context?.hasAll(cameraPermissions) == true

    @JvmStatic
    fun hasLocationPermission(context: Context?): Boolean =
        context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Calls [onChecked] with whether every permission of a request's [results] was granted. */
    @JvmStatic
    fun checkPermissions(results: Map<String, Boolean>, onChecked: (Boolean) -> Unit) {
        onChecked(results.values.all { it })
    }
}
