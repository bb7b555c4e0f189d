/*
 * A settings screen that shows the user's profile options, opens related screens and handles
 * log-out and account deletion. Profile edits from the sensitive-content switch and the student ID
 * editor go through updateMyProfile, which calls RaftrApiService and saves the returned profile in
 * raftrData. Log-out and deletion results come back through the view model's state and are handled
 * in handleState. For log-out, the UserLoggedOut state clears stored credentials in both raftrData
 * and sharedPreferences, then restarts the app at SplashActivity. Every request this screen starts
 * is added to compositeSubscription, which onDestroy clears.
 */
package com.dorralia.raftr.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.account.TrackAccount
import com.dorralia.raftr.analytics.notification.TrackNotification
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.EditField
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.body.EditProfileData
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.changepassword.ChangePasswordActivity
import com.dorralia.raftr.databinding.ActivitySettingsBinding
import com.dorralia.raftr.events.messages.OpenNotificationSettingsEvent
import com.dorralia.raftr.settings.SettingsState
import com.dorralia.raftr.settings.SettingsViewModel
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.suspendordelete.SuspendDeleteActivity
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UserPreferences
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.DateFormatBottomSheetFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Locale

/**
 * Implementing DateFormatOptionsMenuListener lets the bottom sheet opened in onDateFormatClicked
 * report the chosen format through onDateFormatSelected.
 */
class SettingsActivity : BaseActivityKt(), DateFormatBottomSheetFragment.DateFormatOptionsMenuListener {

    /**
     * There is no presenter. State comes from the view model, and profile and date-format requests
     * are made inline with Rx.
     */
    override fun getBasePresenter(): BasePresenter? = null
    override fun getPageName(): String = "Profile Settings"

    /**
     * The Koin-provided view model overrides the base class property. Its state drives log-out and
     * the deletion dialog.
     */
    override val viewModel : SettingsViewModel by viewModel()

    private lateinit var binding: ActivitySettingsBinding

    /**
     * Each request started here is added to this container so that onDestroy can dispose all of
     * them together.
     */
    private var compositeSubscription = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stored profile is read before the layout is built, to fill the analytics event with
        // the active community's demographic and name.
        val profile = raftrData!!.ownProfile
        val trackProfileSettingsViewed = Track.createProfileSettingsViewedTrack(
            profile?.activeCommunity?.demographic?.name,
            profile?.activeCommunity?.name,
            raftrData?.ownProfile?.analyticsId
        )
        Analytics.with(this@SettingsActivity).track(trackProfileSettingsViewed)

        // State observation starts before the views exist. The non-null assertion means a null
        // state value would throw.
        viewModel.state.observe(this) { handleState(it!!) }

        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // raftrData is replaced by a new RaftrData, and the profile read from it is the one that
        // fills the views below.
        raftrData = RaftrData(this)
        val reloadedProfile = raftrData!!.ownProfile

        ThemeUtils.setViewBackgroundColor(binding.settingToolbar, ColorHelper.backgroundColor)
        ThemeUtils.setSwitchTint(binding.sensitiveContentSwitch, ColorHelper.primaryColor)
        // The initial checked value is set before the listener is attached, so showing the stored
        // value does not send a profile update.
        binding.sensitiveContentSwitch.setChecked(reloadedProfile.isHideSensitiveContent)
        binding.studentIdValue.text = reloadedProfile.studentId
        // Each toggle sends an EditProfileData with only the hide flag set. The server's reply
        // replaces the stored profile.
        binding.sensitiveContentSwitch.setOnCheckedChangeListener { _, isChecked ->
            binding.sensitiveContentSwitch.setChecked(isChecked)
            val editProfileData = EditProfileData()
            editProfileData.isHideSensitiveContent = isChecked
            updateMyProfile(editProfileData)
        }

        // The full-year pattern is uppercased for display. For example, a pattern of dd/MM/yyyy is
        // shown as DD/MM/YYYY.
        val dateFormat = UserPreferences.getInstance().dateFormatPatternFullYear.uppercase(Locale.getDefault())
        binding.dateFormatValue.text = dateFormat

        binding.requestSupportButton.setOnClickListener { onRequestSupportClicked() }
        binding.contactLayout.setOnClickListener { onContactUsClicked() }
        binding.policyLayout.setOnClickListener { onPrivacyPolicyClicked() }
        binding.termsLayout.setOnClickListener { onTermsOfUseClicked() }
        binding.blocksLayout.setOnClickListener { onManageBlockedClicked() }
        binding.dateFormatLayout.setOnClickListener { onDateFormatClicked() }
        binding.logOutButton.setOnClickListener { onLogOutClicked() }
        binding.back.setOnClickListener { onBackPressed() }
        binding.notificationsButton.setOnClickListener { onNotificationsSettings() }
        binding.studentIdLayout.setOnClickListener { onStudentIDClicked() }
        binding.changePassword.setOnClickListener { onChangePasswordClicked() }
        binding.deletionInfo.setOnClickListener { openAccountDeletionInfo() }
        binding.deleteAccount.setOnClickListener { onDeleteAccountClicked() }

        trackPageViewed()
    }

    private fun onChangePasswordClicked() {
        startActivity(Intent(this, ChangePasswordActivity::class.java))
    }

    /**
     * Only two states lead to an action. DeleteRequestSent returns early, and every other state
     * except UserLoggedOut is ignored.
     */
    private fun handleState(state: SettingsState) {
        if (state is SettingsState.DeleteRequestSent) {
            onDeleteRequestSent()
            return
        }
        if (state is SettingsState.UserLoggedOut) {
            removeDataAndFinishSession()
        }
    }

    private fun onDeleteRequestSent() {
        ViewUtils.makeAlertDialog(this,
            R.string.delete_account_sent_title,
            R.string.delete_account_sent_message,
            R.string.ok,
            { dialog, _ ->
                dialog.dismiss()
            }).show()
    }

    private fun openAccountDeletionInfo() {
        val intent = Intent(this@SettingsActivity, WebViewActivity::class.java)
        intent.putExtra("title", getString(R.string.account_deletion_info))
        intent.putExtra("url", "https://support.app.example/support/solutions/articles/153000142206-account-deletion")
        startActivity(intent)
    }

    private fun onDeleteAccountClicked() {
        // Users with admin portal access are sent to the deletion info page instead of
        // SuspendDeleteActivity.
        if (profile.isHasAdminPortalAccess) {
            openAccountDeletionInfo()
            return
        }
        val intent = Intent(this@SettingsActivity, SuspendDeleteActivity::class.java)
        startActivity(intent)
    }

    private fun onStudentIDClicked() {
        val intent = Intent(this, EditFieldActivity::class.java)
        // The current ID is prefilled and input is limited to STUDENT_ID_MAX_LENGTH (50). The
        // edited value returns in onActivityResult under STUDENT_ID_REQ_CODE.
        val editField = EditField(
            getString(R.string.student_id),
            getString(R.string.student_id),
            raftrData!!.ownProfile.studentId,
            false,
            STUDENT_ID_MAX_LENGTH,
            EditField.Field.EventDescription
        )
        editField.icon = R.drawable.ic_card_solid
        editField.caption = getString(R.string.student_id_caption)
        intent.putExtra("edit_field", editField)
        startActivityForResult(intent, STUDENT_ID_REQ_CODE)
    }

    private fun onRequestSupportClicked() {
        val intent = Intent(this@SettingsActivity, WebViewActivity::class.java)
        intent.putExtra("title", getString(R.string.support_center))
        intent.putExtra("url", "https://support.app.example/support/tickets/new")
        startActivity(intent)
    }

    private fun onContactUsClicked() {
        val intent = Intent(this@SettingsActivity, ContactUsActivity::class.java)
        intent.putExtra("community", raftrData!!.ownProfile.activeCommunity)
        // Request code 2 is the one onActivityResult matches to show the thank-you dialog after a
        // successful contact.
        startActivityForResult(intent, 2)
    }

    private fun onPrivacyPolicyClicked() {
        val intent = Intent(this@SettingsActivity, WebViewActivity::class.java)
        intent.putExtra("title", getString(R.string.privacy_policy_title))
        startActivity(intent)
    }

    private fun onTermsOfUseClicked() {
        val intent = Intent(this@SettingsActivity, WebViewActivity::class.java)
        intent.putExtra("title", getString(R.string.terms_of_service_title))
        // Apart from the title, this terms flag is the only extra that sets this launch apart from
        // the privacy policy launch.
        intent.putExtra("terms", true)
        startActivity(intent)
    }

    private fun onManageBlockedClicked() {
        val intent = Intent(this@SettingsActivity, ManageBlocksActivity::class.java)
        startActivity(intent)
    }

    private fun onDateFormatClicked() {
        val fragment = DateFormatBottomSheetFragment()
        val bundle = Bundle()
        // The stored format is passed under "date_format" so the sheet can start from the current
        // choice.
        bundle.putString("date_format", UserPreferences.getInstance().dateFormat)
        fragment.arguments = bundle
        fragment.setListener(this@SettingsActivity)
        fragment.show(supportFragmentManager, fragment.tag)
    }

    private fun onLogOutClicked() {
        deleteFmcTokenAndLogOut()
    }

    /**
     * If a push token is stored, the view model is asked to delete it, with the package name as
     * the app id. Otherwise it logs out directly. Local data is cleared only when the
     * UserLoggedOut state reaches handleState.
     */
    private fun deleteFmcTokenAndLogOut() {
        val fcmToken = sharedPreferences!!.fcmToken
        if (fcmToken.isNullOrEmpty()) {
            viewModel.logOut()
            return
        }
        val appId = applicationContext.packageName
        viewModel.deleteFcmToken(fcmToken, appId)
    }

    private fun removeDataAndFinishSession() {
        // The log-out event is tracked first, and then the analytics client is reset.
        Analytics.with(this@SettingsActivity).track(TrackAccount.onLoggedOut(raftrData))
        Analytics.with(this@SettingsActivity).reset()
        
        // Each value is cleared in both raftrData and sharedPreferences. If a field is added to
        // one store, clear it in the other too, or it will outlive the session.
        raftrData!!.password = null
        sharedPreferences!!.password = null
        raftrData!!.mail = null
        sharedPreferences!!.mail = null
        raftrData!!.token = null
        sharedPreferences!!.token = null
        raftrData!!.verified = false
        sharedPreferences!!.verified = false
        raftrData!!.removeFilterData()
        sharedPreferences!!.removeFilterData()
        raftrData!!.defaultRaft = null
        sharedPreferences!!.defaultRaft = null

        viewModel.clearCache()

        val intent = Intent(this@SettingsActivity, SplashActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes every activity in the task. Back navigation
        // therefore cannot return to logged-in screens, and the splash screen starts a fresh task.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    private fun showErrorDialog() {
        ViewUtils.showErrorDialog(this@SettingsActivity, getString(R.string.oops_default_message))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored for both request codes.
        if (resultCode != RESULT_OK) return
        if (requestCode == 2) {
            ViewUtils.makeAlertDialog(this,
                R.string.thank_you,
                R.string.report_success_message,
                R.string.ok,
                { dialog, _ ->
                    dialog.dismiss()
                }).show()
            return
        }
        if (requestCode == STUDENT_ID_REQ_CODE) {
            val editProfileData = EditProfileData()
            // The editor returns the new ID under the "description" key. The label is updated
            // right away, before the server confirms the change.
            val studentId = data!!.getStringExtra("description")
            editProfileData.studentID = studentId
            updateMyProfile(editProfileData)

            binding.studentIdValue.text = studentId
        }
    }

    /**
     * The request runs on the io scheduler and delivers on the main thread. On success the
     * returned profile replaces the stored one. On failure a generic error dialog is shown, and
     * the switch or label is not reverted.
     */
    private fun updateMyProfile(editData: EditProfileData) {
        val disposable = RaftrApiService.getInstance().updateUser(editData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Profile>() {
                override fun onNext(profile: Profile) {
                    raftrData!!.ownProfile = profile
                }

                override fun onError(e: Throwable) {
                    ViewUtils.showErrorDialog(this@SettingsActivity, getString(R.string.oops_default_message))
                }
            })
        compositeSubscription.add(disposable)
    }

    override fun onDateFormatSelected(dateFormat: String) {
        // The format is saved locally first, so the label reflects it at once. The server update
        // then runs in the background, and its reply is ignored unless it fails.
        UserPreferences.getInstance().dateFormat = dateFormat

        val dateFormatPattern = UserPreferences.getInstance().dateFormatPatternFullYear.uppercase()
        binding.dateFormatValue.text = dateFormatPattern

        val disposable = RaftrApiService.getInstance().updateProfileDateFormat(dateFormat)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Profile>() {
                override fun onNext(result: Profile) {}
                override fun onError(e: Throwable) {
                    showErrorDialog()
                }
            })
        compositeSubscription.add(disposable)
    }

    private fun onNotificationsSettings() {
        // finish() runs immediately, so the tracking call and the OpenNotificationSettingsEvent
        // post happen 200 ms later, after this screen has started closing. The runnable reads only
        // sharedPreferences, not views.
        Handler(Looper.getMainLooper()).postDelayed({
            Analytics.with(this@SettingsActivity)
                .track(TrackNotification.onNotificationSettingsViewed(
                    sharedPreferences!!.ownProfile,
                    "PROFILE_SETTINGS"
                ))
            BusProvider.getInstance().post(OpenNotificationSettingsEvent())
        }, 200)
        finish()
    }

    override fun onDestroy() {
        // Clearing disposes pending requests, so their callbacks do not show dialogs or write
        // views for a destroyed activity.
        compositeSubscription.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * Upper bound on the student ID length passed to the editor.
         */
        private const val STUDENT_ID_MAX_LENGTH = 50
        /**
         * Request code that onActivityResult uses to recognise a returning student ID edit.
         */
        private const val STUDENT_ID_REQ_CODE = 141
    }
}
