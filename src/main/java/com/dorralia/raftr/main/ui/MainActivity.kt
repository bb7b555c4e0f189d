package com.dorralia.raftr.main.ui

import android.content.IntentSender
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Identify
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.permissions.Permissions
import com.dorralia.raftr.databinding.ActivityMainBinding
import com.dorralia.raftr.globalCreate.GlobalCreateBottomSheetDialog
import com.dorralia.raftr.utils.SAFHelper
import com.dorralia.raftr.utils.UserPreferences
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : BaseActivityKt() {

    override val viewModel: MainViewModel by viewModel()
    private lateinit var appUpdateManager: AppUpdateManager
    lateinit var binding: ActivityMainBinding
    lateinit var navHostFragment: NavHostFragment
    private var globalCreateBottomSheetDialog: GlobalCreateBottomSheetDialog? = null

    val safHelper = SAFHelper()

    private var deleteCommunityCallback: Runnable = Runnable {
        binding.snackBar.root.visibility = View.GONE
    }

    /**
     * Launchers are registered as field initializers because AndroidX only allows
     * registerForActivityResult before the activity reaches STARTED. Registering them later, such
     * as in onResume, throws.
     */
    private val requestGalleryPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            Permissions.checkPermissions(it, requestGalleryPermissionCallback(this))
        }
    private val requestCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            Permissions.checkPermissions(it, requestCameraPermissionCallback(this))
        }
    private val cameraActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ActivityResults.checkResult(it, cameraResultCallback(this))
        }
    private val galleryActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ActivityResults.checkResult(it, galleryResultCallback(this))
        }
    private val cropActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ActivityResults.checkResult(it, cropResultCallback)
        }

    private val communityJoinedActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ActivityResults.checkResult(it, communityJoinedResultCallback(this))
        }

    /**
     * Handle the result from a shared Event
     */
    private val shareEventActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ActivityResults.checkResult(it, shareEventResultCallback(this))
        }

    /**
     * Handle the result of a new post made
     */
    private val newPostActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            ActivityResults.checkResult(it, newPostResultCallback(this))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupNavController()
        checkDefaultPageNavigation()

        // Without an active community, analytics identify and the date format preference are both
        // skipped. Only the profile's presence is checked first.
        if (sharedPreferences.ownProfile != null) {
            val ownProfile = sharedPreferences.ownProfile
            if (ownProfile.activeCommunity != null) {
                Analytics.with(this).identify(
                    Identify(
                        ownProfile.analyticsId,
                        ownProfile.email,
                        ownProfile.activeCommunity!!.name,
                        ownProfile.activeCommunity!!.demographic.name,
                        ownProfile.graduationYear,
                    )
                )
                UserPreferences.getInstance()
                    .dateFormat = sharedPreferences.ownProfile.dateFormat
            }
        }

        // This key must match exactly the extra name the sender puts on the intent, or the
        // onboarding tooltip is never marked viewed.
        if (intent.getBooleanExtra("onboading_completed", false)) {
            val tooltips = profile.unviewedTooltipObjs
            for (tooltip in tooltips) {
                // Every unviewed tooltip with the onboarding shortname is marked, so duplicates
                // are all cleared.
                if (tooltip.shortname == TooltipData.ONBOARDING.shortname) {
                    viewModel.markTooltipViewed(tooltip.pk)
                }
            }
        }

        // Runs on every onCreate. Its success listener is asynchronous, so onCreate carries on
        // without waiting for the update check.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfo = appUpdateManager.appUpdateInfo
        // The immediate flow starts only when an update is available and Play allows the IMMEDIATE
        // type. Otherwise nothing happens.
        appUpdateInfo.addOnSuccessListener { appInfo ->
            if (appInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                &&
                // an immediate update is allowed
                appInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                try {
                    // Its result comes back under UPDATE_APP_REQUEST, so that code must not
                    // collide with the other request codes below.
                    appUpdateManager.startUpdateFlowForResult(
                        appInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        UPDATE_APP_REQUEST,
                    )
                } catch (e: IntentSender.SendIntentException) {
                    // A failed intent send is only logged, and the app keeps running on the
                    // current version.
                    e.printStackTrace()
                }
            }
        }
        viewModel.getNudges_2()
        viewModel.getAlertMessages()
    }

    override fun onResume() {
        super.onResume()
        setupUi()
        // The collection suspends while the activity is below STARTED and resumes when it returns.
        lifecycleScope.launchWhenStarted {
            viewModel.statesAsFlow.collect(statesCollector(this@MainActivity))
        }

        viewModel.loadingState.observe(this) {
            // Any state other than Loading hides the overlay, including errors.
            binding.progressOverlay.visibility = if (it == LoadingState.Loading) View.VISIBLE else View.GONE
        }
        val ownProfile = sharedPreferences.ownProfile
        setCustomNavigationView(ownProfile)
        viewModel.apply {
            this.fetchNotificationsCount()
            // Falls back to the home community when there is no active one, so one of the two must
            // be non-null.
            this.fetchPersonalUnreadMessagesCount(
                (sharedPreferences.ownProfile.activeCommunity
                    ?: sharedPreferences.ownProfile.homeCommunity).pk,
            )
            this.fetchNonMemberRafts()
            this.refreshCommunities()
            this.fetchTooltips(sharedPreferences.ownProfile)
        }
        // This runs on every resume, not just on launch, so the intent is re-read each time the
        // activity returns to the foreground.
        analyzeIntent()
    }

    companion object {
        const val HOME_NAVIGATION = "home_navigation"

        /**
         * These values are not contiguous: 3 is unused and HOME_RAFT is 6. Each must stay
         * distinct.
         */
        const val HOME_POSTS = 0
        const val HOME_EXPLORE = 1
        const val HOME_NEW_POST = 2
        const val HOME_RAFT = 6
        const val HOME_MESSAGES = 4
        const val HOME_EVENTS = 5
        const val HOME_CHATROOM = 7
        const val HOME_DM = 8
        const val HOME_UNSUBSCRIBE = 9
        const val HOME_SETTINGS = 10
        const val HOME_INVITED_BY = 11

        const val HOME_CHANGE_ACTIVE_COMMUNITY = 12

        /**
         * These overlap the HOME_* values, so a SHARE_* value must never be compared against
         * HOME_* constants.
         */
        const val SHARE_POST = 1
        const val SHARE_EVENT = 2
        const val SHARE_RAFT = 3
        const val SHARE_ROOM = 4

        const val DELETE_POST_REQUEST = 300

        const val RAFT_POSTS_CONTEXTUAL_CREATE = 402
        const val POSTS_CONTEXTUAL_CREATE = 401
        const val EVENTS_CONTEXTUAL_CREATE = 403
        const val RAFT_FEATURE_DEFAULT = -1

        const val CAMERA_REQUEST_CODE = 807
        const val ADD_MEDIA_REQUEST_CODE = 808

        const val UPDATE_APP_REQUEST = 5050
    }

}
