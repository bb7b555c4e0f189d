/*
 * Shows a confirmation screen for suspending or deleting the account and turns the view model's
 * outcome into navigation. onCreate reads the mode and the community pks from the intent, wires
 * the confirm button to the matching view model call, and mirrors the loading state onto a spinner
 * and the button. Results come back through the base class's event hooks: a finished suspension
 * ends the session, and an updated profile after deletion either ends it or returns to settings.
 */
package com.dorralia.raftr.suspendordelete

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.SettingsActivity
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.databinding.ActivitySuspendDeletePromptBinding

/**
 * Confirms the chosen action: "suspend_delete_mode" 0 suspends the account, 1 deletes it from the
 * "selected_communities" pks. Suspending, or deleting from every community, ends the session.
 */
class SuspendDeletePromptActivity : SuspendDeleteAbstractActivity() {

    private lateinit var binding: ActivitySuspendDeletePromptBinding
    /**
     * Stays empty when the extra is missing or is not a List; the element type is not checked at
     * runtime.
     */
    private var selectedCommunities: List<Int> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySuspendDeletePromptBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra gives 0, so such an intent suspends; any value other than 0 deletes.
        val mode = intent.getIntExtra("suspend_delete_mode", 0)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        selectedCommunities = (intent.getSerializableExtra("selected_communities") as? List<Int>).orEmpty()

        binding.title.setText(if (mode == 0) R.string.suspend_account_title else R.string.delete_account_title)
        binding.message.setText(if (mode == 0) R.string.suspend_account_message else R.string.delete_account_message)
        binding.confirmButton.setOnClickListener {
            if (mode == 0) viewModel.suspendAccount() else viewModel.deleteAccount(selectedCommunities)
        }
        binding.close.setOnClickListener { finish() }
        binding.cancelButton.setOnClickListener { finish() }

        viewModel.loadingState.observe(this) {
            binding.loading.visibility = if (it == LoadingState.Loading) View.VISIBLE else View.GONE
            // Keeping confirm disabled while loading stops a second tap from sending the request
            // twice.
            binding.confirmButton.isEnabled = it != LoadingState.Loading
        }
        viewModel.state.observe(this) { handleState(it) }
    }

    override fun onSuspendCompletedEvent() = endSession()

    override fun onReceivedUpdatedProfileEvent(profile: Profile) {
        val allCommunities = sharedPreferences.ownProfile?.communities.orEmpty().map { it.pk }
        // Compared against the stored profile before it is overwritten below. Example: selected
        // [3, 7] with stored [3, 7] ends the session, while stored [3, 7, 9] keeps community 9 and
        // returns to settings. An empty stored list also ends the session, since containsAll of
        // nothing is true.
        if (selectedCommunities.containsAll(allCommunities)) {
            viewModel.clearCache()
            endSession()
            return
        }
        sharedPreferences.ownProfile = profile
        startActivity(Intent(this, SettingsActivity::class.java).apply {
            // CLEAR_TOP reuses a settings screen already in the task and drops the screens above
            // it.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
        finish()
    }

    /** Forgets the stored credentials and restarts the app at the splash screen. */
    private fun endSession() {
        // Each credential is cleared both in memory and in preferences; CLEAR_TASK below then
        // empties the back stack, so back cannot return to a signed-in screen.
        raftrData.token = null
        sharedPreferences.token = null
        raftrData.password = null
        sharedPreferences.password = null
        raftrData.mail = null
        sharedPreferences.mail = null
        raftrData.verified = false
        sharedPreferences.verified = false
        startActivity(Intent(this, SplashActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
        finish()
    }
}
