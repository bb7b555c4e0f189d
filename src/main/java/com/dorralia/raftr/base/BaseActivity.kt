/*
 * Wraps each screen's layout in a shared frame, keeps a presenter on the event bus across the
 * lifecycle, and checks runtime permissions for storage, camera, gallery, location and
 * notifications. setContentView inflates the shared frame and nests the subclass layout in its
 * main container, which the snackbar helpers then use as their anchor. onPostCreate asks the
 * subclass for its presenter and registers it on the bus. onStart and onStop put it back on the
 * bus or take it off, unless the screen is background aware, and onDestroy releases it. Each
 * permission check returns true when already granted, otherwise starts a request with the caller's
 * code and returns false, so the answer arrives later in onRequestPermissionsResult, where a
 * granted download request starts the download stored by setDownloadParameters.
 */
package com.dorralia.raftr.base

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.analytics.navigation.TrackNavigation
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ViewUtils
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import javax.inject.Inject

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Filled by the inject call in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException; trackPageViewed depends on it.
     */
    @Inject
    lateinit var raftrData: RaftrData

    /**
     * True only between onResume and onPause, and only this class can change it.
     */
    var isActive = false
        private set

    /**
     * Set by setContentView or lazily by getMainContainer; the snackbar helpers read this field
     * directly, so they get null if neither has run.
     */
    var mMainContainer: ViewGroup? = null

    var mBaseActivityLayout: ViewGroup? = null

    /**
     * Tracks whether mBasePresenter is currently on the bus, so that onStart, onStop and onDestroy
     * never register or unregister it twice in a row.
     */
    private var isRegistered = false
    var mBasePresenter: BasePresenter? = null

    /**
     * Subclasses set this to true to keep the presenter on the bus while stopped; then only
     * onDestroy takes it off.
     */
    protected var isBackgroundAware = false

    /**
     * Held from setDownloadParameters until the permission result arrives, together with fileName
     * below.
     */
    private var downloadUrl: String? = null

    private var fileName: String? = null

    var currentPhotoPath: String? = null

    companion object {

        /**
         * Request code that onRequestPermissionsResult matches to resume a pending download; it
         * differs from the codes 2, 3 and 4 used by the storage and gallery properties.
         */
        const val DOWNLOAD_PERMISSION_REQ = 767
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restrict screen orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The !! throws if the application component has not been built yet; after this call
        // raftrData is ready for use.
        RaftrApplication.raftrComponent!!.inject(this)
    }

    override fun setContentView(layoutResID: Int) {
        // Inflated with no parent because this frame itself becomes the activity's root view.
        mBaseActivityLayout = layoutInflater.inflate(R.layout.activity_base, null) as ViewGroup
        mMainContainer = mBaseActivityLayout!!.findViewById(R.id.main_container)

        //inflate actual content layout into current/parent view (main_container) passed as parameter
        layoutInflater.inflate(layoutResID, mMainContainer, true)
        // Resolves to the View overload of setContentView, not this Int override, so there is no
        // recursion.
        setContentView(mBaseActivityLayout)
    }


    /**
     * Falls back to the frame from getBaseActivityLayout when setContentView(Int) has not run,
     * then caches the main_container found in it.
     */
    fun getMainContainer(): ViewGroup? {
        if (mMainContainer == null) {
            mBaseActivityLayout = getBaseActivityLayout()
            mMainContainer = mBaseActivityLayout!!.findViewById(R.id.main_container)
        }

        return mMainContainer
    }

    /** Property form of [getMainContainer], for the screens that read it as `mainContainer`. */
    val mainContainer: ViewGroup?
        @JvmName("mainContainerProperty") get() = getMainContainer()

    /**
     * Getter for base activity main layout view.
     *
     * @return the base one
     */
    fun getBaseActivityLayout(): ViewGroup? {
        // Inflates the frame at most once; later calls return the same instance.
        if (mBaseActivityLayout == null) {
            mBaseActivityLayout = layoutInflater.inflate(R.layout.activity_base, null) as ViewGroup
        }

        return mBaseActivityLayout
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Runs after the subclass's onCreate has finished, so the presenter can rely on views
        // built there.
        mBasePresenter = getBasePresenter()
        BusProvider.register(mBasePresenter)
        isRegistered = true
    }

    override fun attachBaseContext(newBase: Context) {
        // Routes view inflation for this activity through ViewPump, so its configured interceptors
        // apply to every layout inflated here.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()
        isActive = true
    }

    override fun onPause() {
        super.onPause()
        isActive = false
    }

    override fun onStart() {
        super.onStart()
        // Puts the presenter back on the bus when the screen becomes visible again after onStop
        // took it off.
        if (!isRegistered) {
            BusProvider.register(mBasePresenter)
            isRegistered = true
        }
    }

    override fun onStop() {
        super.onStop()
        // Background-aware screens skip this step and keep receiving bus events while stopped.
        if (!isBackgroundAware && isRegistered) {
            BusProvider.unregister(mBasePresenter)
            isRegistered = false
        }
    }

    override fun onDestroy() {
        // Clears the presenter's disposables before it leaves the bus.
        mBasePresenter?.clearDisposable()
        if (isRegistered) {
            BusProvider.unregister(mBasePresenter)
        }
        super.onDestroy()
    }

    abstract fun getBasePresenter(): BasePresenter?

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Makes the toolbar's up arrow act the same as the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Requires both READ_MEDIA_IMAGES and READ_MEDIA_VIDEO on Android 13 and later, and
     * READ_EXTERNAL_STORAGE on older versions; when the check fails, the whole set is requested
     * under permissionReq.
     */
    private fun isReadStoragePermissionGranted(permissionReq: Int): Boolean {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        android.Manifest.permission.READ_MEDIA_IMAGES,
                        android.Manifest.permission.READ_MEDIA_VIDEO
                    ),
                    permissionReq
                )
                false
            }
        }

        return if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                permissionReq
            )
            false
        }
    }

    /**
     * Property form that uses request code 3.
     */
    val isReadStoragePermissionGranted: Boolean
        get() = isReadStoragePermissionGranted(3)

    /**
     * Property form that uses request code 2.
     */
    val isWriteStoragePermissionGranted: Boolean
        get() = isWriteStoragePermissionGranted(2)

    fun isWriteStoragePermissionGranted(permissionReq: Int): Boolean {
        //No explicit request for storage permission needed on Android 9 + devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Example: on API 27 with WRITE_EXTERNAL_STORAGE denied, this requests it under
            // permissionReq and returns false.
            return if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {

                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    permissionReq
                )
                false
            }
        }
        return true
    }

    /**
     * Property form that uses request code 4.
     */
    val isGalleryPermissionsGranted: Boolean
        get() = isGalleryPermissionsGranted(4)

    /**
     * Checks camera permission together with the storage permissions, requesting them all at once
     * when any of them is missing.
     */
    fun isCameraPermissionsGranted(permissionReq: Int): Boolean {
        // Android 13 and later: the camera plus both media-read permissions must all be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return if (checkSelfPermission(
                    android.Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(
                    android.Manifest.permission.READ_MEDIA_IMAGES
                ) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(
                    android.Manifest.permission.READ_MEDIA_VIDEO
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                true
            } else {
                // One or more permissions missing, request the whole set
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.READ_MEDIA_IMAGES,
                        android.Manifest.permission.READ_MEDIA_VIDEO
                    ),
                    permissionReq
                )
                false
            }
        }
        // On API 28 to 32, write access is skipped and only camera and read are checked. Example:
        // API 30 with camera granted and read denied requests CAMERA and READ_EXTERNAL_STORAGE and
        // returns false.
        return if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || // API level 28 (Android 9 Pie)
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            // One or more permissions missing, request the whole set
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // API level 28 (Android 9 Pie)
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    permissionReq
                )
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    permissionReq
                )
            }
            false
        }
    }

    /**
     * Same pattern as the camera check, without the camera: the media permissions on Android 13
     * and later, read storage otherwise, plus write storage below Android 9.
     */
    fun isGalleryPermissionsGranted(permissionReq: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
            ) {
                true
            } else {
                // Permissions missing, request both media permissions
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        android.Manifest.permission.READ_MEDIA_IMAGES,
                        android.Manifest.permission.READ_MEDIA_VIDEO
                    ),
                    permissionReq
                )
                false
            }
        }
        // The condition is true when something is missing. Example: on API 26 with read granted
        // but write denied, it requests both WRITE and READ and returns false.
        return if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P && // API level 28 (Android 9 Pie)
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ActivityCompat.requestPermissions(
                    this, arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE),
                    permissionReq
                )
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf<String>(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), permissionReq
                )
            }
            false
        } else true
    }

    /**
     * Shows error snack bar
     *
     * @param message        error message
     * @param retryClickListener listener to delegate button click to
     */
    fun showErrorSnackbar(
        message: String?, retryClickListener: View.OnClickListener?,
        duration: Int
    ) {
        // Anchored to mMainContainer; the safe call skips showing when ViewUtils returns no
        // snackbar.
        val snackbar = ViewUtils.makeErrorSnackBar(mMainContainer, message, retryClickListener, duration)
        snackbar?.show()
    }

    fun showSnackBar(message: String?, backgroundColor: Int, textColor: Int, duration: Int) {
        val snackbar =
            ViewUtils.makeSnackBar(mMainContainer, message, backgroundColor, textColor, duration)
        snackbar?.show()
    }


    /**
     * Show wait overlay
     */
    fun showWaitOverlay() {
        // Does nothing before onPostCreate has created the presenter, or when the subclass returns
        // none.
        mBasePresenter?.showWaitOverlay()
    }

    /**
     * Hide wait overlay
     */
    fun hideWaitOverlay() {
        mBasePresenter?.hideWaitOverlay()
    }


    /**
     * Only fine location is checked; coarse location alone does not count as granted.
     */
    fun isLocationPermissionsGranted(permissionReq: Int): Boolean {

        return if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                permissionReq
            )
            false
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Acts only when every result is granted; an empty result array counts as a denial.
        if (allPermissionsGranted(grantResults)) {
            when (requestCode) {
                // The download resumes only when a non-empty URL was stored; fileName is passed
                // through as is, even if null.
                DOWNLOAD_PERMISSION_REQ -> if (!TextUtils.isEmpty(downloadUrl)) {
                    FileUtils.downloadFile(this, fileName, downloadUrl)
                }
                else -> {
                }
            }

        }

    }

    /**
     * Must be called before requesting with DOWNLOAD_PERMISSION_REQ so the result handler has
     * something to download.
     */
    fun setDownloadParameters(fileName: String?, downloadUrl: String?) {
        this.downloadUrl = downloadUrl
        this.fileName = fileName
    }


    /**
     * An empty results array returns false, because the request was interrupted.
     */
    protected fun allPermissionsGranted(grantResults: IntArray): Boolean {
        if (grantResults.isEmpty()) {
            return false
        }

        // Example: results [GRANTED, DENIED] return false at the second entry.
        for (result in grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    //to override in the activity
    protected open fun getPageName(): String? {
        // Subclasses that do not override this report an empty page name to tracking.
        return ""
    }

    protected open fun trackPageViewed() {
        // Sends the page name together with the stored own profile, which may be null.
        TrackNavigation.onPageViewed(getPageName(), raftrData.ownProfile)
    }

    /**
     * On Android 13 and later the request goes through the given launcher, so its result reaches
     * the launcher's callback rather than onRequestPermissionsResult; earlier versions always
     * return true.
     */
    fun isNotificationsPermissionsGranted(requestPermissionLauncher: ActivityResultLauncher<Array<String>>): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                requestPermissionLauncher.launch(Permissions.notificationsPermissions)
                false
            }

        } else
            true
    }
}
