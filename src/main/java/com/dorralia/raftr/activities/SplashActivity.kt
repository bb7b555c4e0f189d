/*
 * Splash screen that runs launch-time setup and then hands control to SplashPresenter. onCreate
 * first drops duplicate launcher starts. It then builds the presenter with a callback that records
 * deeplink opens, clears chat drafts and cached attachments, starts a remote config fetch and
 * times the notification permission step. The presenter is initialized either directly, when the
 * permission check reports granted, or from the permission launcher's callback once the user
 * answers.
 */
package com.dorralia.raftr.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Screen
import com.dorralia.raftr.analytics.deeplink.TrackDeeplink
import com.dorralia.raftr.analytics.splash.TrackSplashPerformance
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.mvp.model.SplashModel
import com.dorralia.raftr.mvp.presenter.SplashPresenter
import com.dorralia.raftr.mvp.view.SplashView
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.FileUtils
import timber.log.Timber
import java.io.File

class SplashActivity : BaseActivityKt() {

    private var presenter: SplashPresenter? = null

    /**
     * Registered as a field so it exists before the activity reaches STARTED, which
     * registerForActivityResult requires; its callback records the grant result, ends the
     * permissions trace and then initializes the presenter.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private val requestNotificationsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions: Map<String, Boolean> ->
            Permissions.checkPermissions(permissions) { isGranted ->
                TrackSplashPerformance.addPermissionsMetric(isGranted)
                TrackSplashPerformance.stopPermissionsTrace()
                presenter?.initialize()
            }
        }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A launcher tap while the app already has a task would stack a second splash on top;
        // finishing here lets the existing task come forward instead.
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null && intent.action == Intent.ACTION_MAIN ) {
            finish()
            return
        }

        setContentView(R.layout.activity_flash)

        // The trailing lambda forwards the raft, post and room of an opened deeplink to analytics.
        presenter = SplashPresenter(
            SplashModel(),
            SplashView(this, BusProvider.getInstance())
        ) { raft, post, room -> trackDeeplinkOpened(raft, post, room) }

        clearChatDrafts()
        initRemoteConfig()
        trackPageViewed()
        // The trace spans the permission step; both paths add the grant metric before stopping it.
        TrackSplashPerformance.startPermissionsTrace()
        // When this returns false, initialization is left to the launcher callback above.
        if (isNotificationsPermissionsGranted(requestNotificationsPermissionLauncher)) {
            TrackSplashPerformance.addPermissionsMetric(true)
            TrackSplashPerformance.stopPermissionsTrace()
            presenter?.initialize()
        }
    }
    override fun getPageName(): String? = "Splash"

    private fun clearChatDrafts() {
        // Drafts do not survive a cold start: the drafts preference file is deleted on every
        // onCreate that passes the launcher check.
        deleteSharedPreferences("chat_drafts")
        // remove cached files
        val chatDir = File(RaftrApplication.getRaftrApplication().cacheDir, "/chat_attachments")
        FileUtils.deleteFilesOnFolder(chatDir)
    }

    private fun initRemoteConfig() {
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 3600 // 60 minutes
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // The listener is tied to this activity, so it is dropped if the activity stops first;
        // task.result is true only when newly fetched values were activated.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val updated = task.result
                    Timber.d("Config params updated: $updated")
                } else {
                    Timber.d("Config params fetch failed")
                }
            }
    }

    public override fun onStart() {
        super.onStart()

        Analytics.with(this).screen(
            Screen("Splash")
        )
    }

    /**
     * Returns null until onCreate builds the presenter, and stays null for an instance finished at
     * the launcher check.
     */
    public override fun getBasePresenter(): BasePresenter? = presenter

    /**
     * This screen is driven by the presenter and supplies no view model.
     */
    override val viewModel: BaseViewModel?
        get() = null

    private fun trackDeeplinkOpened(raft: Raft?, post: Post?, room: Room?) {
        Analytics.with(this).track(
            TrackDeeplink.onDeeplinkOpened(
                profile,
                raft,
                post,
                room
            )
        )
    }
}
