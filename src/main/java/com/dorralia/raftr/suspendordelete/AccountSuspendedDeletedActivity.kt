/*
 * Reads the mode and the remaining days from the launching intent to choose a message, and shows
 * the reactivate button only for mode 0 or 1. The button sends the email and password extras to
 * the view model. The view model's loading state toggles a progress view. Its reactivated profile
 * is saved as the own profile before MainActivity opens as a fresh task.
 */
package com.dorralia.raftr.suspendordelete

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.databinding.ActivityAccountSuspendedDeletedBinding
import com.dorralia.raftr.main.ui.MainActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Shown at sign-in for an account that is not active: "suspend_delete_mode" -1 deleted, 0
 * suspended, 1 pending deletion; no mode when the email has no account. A suspended or pending
 * account can be reactivated with the typed credentials; a deleted one cannot.
 */
class AccountSuspendedDeletedActivity : BaseActivityKt() {

    private lateinit var binding: ActivityAccountSuspendedDeletedBinding

    override val viewModel: ReactivateSuspendedDeletedViewModel by viewModel()

    override fun getBasePresenter(): BasePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSuspendedDeletedBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The hasExtra check is needed because getIntExtra's -1 default equals the deleted code;
        // without it a missing mode would show the deleted message instead of the no-account one.
        val mode = if (intent.hasExtra("suspend_delete_mode")) intent.getIntExtra("suspend_delete_mode", -1) else null
        binding.message.text = when (mode) {
            0 -> getString(R.string.account_suspended_message)
            // The remaining-days count both picks the plural form and fills its placeholder; a
            // missing extra gives 0.
            1 -> resources.getQuantityString(
                R.plurals.account_pending_deletion_message,
                intent.getIntExtra("REMAINING_DAYS_FOR_DELETION", 0),
                intent.getIntExtra("REMAINING_DAYS_FOR_DELETION", 0)
            )
            -1 -> getString(R.string.account_deleted_message)
            else -> getString(R.string.label_no_account_for_email)
        }
        // A null or -1 mode hides the button, so only suspended or pending accounts can start
        // reactivation.
        binding.reactivateButton.visibility = if (mode == 0 || mode == 1) View.VISIBLE else View.GONE
        binding.reactivateButton.setOnClickListener {
            // Missing extras are sent as empty strings rather than null.
            viewModel.reactivate(intent.getStringExtra("email") ?: "", intent.getStringExtra("password") ?: "")
        }
        binding.close.setOnClickListener { finish() }

        viewModel.loadingState.observe(this) {
            binding.loading.visibility = if (it == LoadingState.Loading) View.VISIBLE else View.GONE
        }
        viewModel.reactivatedProfile.observe(this) { profile ->
            sharedPreferences.ownProfile = profile
            // CLEAR_TASK with NEW_TASK drops this activity and the rest of the task, so Back
            // cannot return to this screen.
            startActivity(Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
    }
}
