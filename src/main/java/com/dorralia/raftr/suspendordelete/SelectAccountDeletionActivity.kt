/*
 * Shows the user's own communities as a checkable list so that some can be chosen for account
 * deletion. Each selection change that the adapter reports switches the Next button and the prompt
 * label on or off. Next passes the chosen ids to SuspendDeletePromptActivity and closes this
 * screen. Close and cancel both return to SettingsActivity instead.
 */
package com.dorralia.raftr.suspendordelete

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.text.HtmlCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.SettingsActivity
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.databinding.ActivitySelectAccountDeletionBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.Serializable

class SelectAccountDeletionActivity: BaseActivityKt() {
    private lateinit var binding: ActivitySelectAccountDeletionBinding

    override val viewModel by viewModel<SuspendDeleteAccountViewModel>()

    override fun getBasePresenter(): BasePresenter? = null

    /**
     * The callback receives the selected community ids: a non-empty list enables Next and rebuilds
     * the prompt, and an empty list hides the prompt and disables Next.
     */
    private val adapter = CheckableCommunityAdapter { selectedCommunities ->
        if (selectedCommunities.isNotEmpty()) {
            enableNextButton(selectedCommunities)
        } else disableNextButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelectAccountDeletionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupTheme()
        setupUi()
    }

    private fun setupTheme() {
        with(binding.cancelButton) {
            setTextColor(Color.parseColor(ColorHelper.primaryColor))
            ThemeUtils.setBackgroundTintListColor(
                this,
                ColorHelper.getTenPercentColor(ColorHelper.primaryColor)
            )
        }
    }

    private fun setupUi() {
        binding.close.setOnClickListener {
            onCancelFlow()
        }

        binding.communitiesRecycler.adapter = adapter

        // The list is filled from the own profile's communities, and getLabelFromSelection
        // compares against that same list's size to detect a full selection.
        adapter.updateList(sharedPreferences.ownProfile.communities)

        binding.nextButton.setOnClickListener {
            startActivity(
                Intent(this, SuspendDeletePromptActivity::class.java).apply {
                    // The receiving activity must read both extras under these keys, with the list
                    // read back as a Serializable.
                    putExtra("suspend_delete_mode", 1)
                    putExtra("selected_communities", adapter.getSelectedCommunities() as Serializable)
                }
            )
            // Finishing here stops the back button from returning to this selection screen.
            finish()
        }

        binding.cancelButton.setOnClickListener { onCancelFlow() }
    }

    private fun disableNextButton() {
        // The prompt is hidden while nothing is selected, so an old label is never left on screen.
        binding.accountSelectedPrompt.visibility = View.GONE
        binding.nextButton.also {
            it.isEnabled = false
            it.setTextColor(
                ContextCompat.getColor(this, R.color.light_grey)
            )
            // SRC_ATOP tints the background drawable. enableNextButton sets its own filter the
            // same way, so the most recent call decides the colour.
            it.background.colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ContextCompat.getColor(this, R.color.background_grey),
                    BlendModeCompat.SRC_ATOP
                )
        }
    }

    private fun enableNextButton(selectedCommunities: List<Int>) {
        binding.accountSelectedPrompt.visibility = View.VISIBLE
        binding.accountSelectedPrompt.text = HtmlCompat.fromHtml(
            getString(R.string.continue_account_deletion, getLabelFromSelection(selectedCommunities)),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        binding.nextButton.also {
            it.isEnabled = true
            it.setTextColor(
                ContextCompat.getColor(this, R.color.white)
            )
            it.background.colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ContextCompat.getColor(this, R.color.alert_red),
                    BlendModeCompat.SRC_ATOP
                )
        }
    }

    private fun onCancelFlow() {
        startActivity(Intent(this, SettingsActivity::class.java).apply {
            // CLEAR_TOP clears any activities above an existing SettingsActivity in the task, so
            // the user leaves the whole flow.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
        finish()
    }

    /**
     * The check compares counts only: with 3 profile communities, any 3 ids give the
     * all_communities text. Otherwise, ids [4, 7] named "Hiking" and "Chess" fold to "Hiking,
     * Chess, " and then lose the last separator.
     */
    private fun getLabelFromSelection(communityIds: List<Int>) = if (communityIds.size == sharedPreferences.ownProfile.communities.size ) getString(
        R.string.all_communities)
        else communityIds.fold("") { acc, id ->
            "$acc${getCommunityName(id)}, "
        }.removeSuffix(", ")

    // Display name of the last community matching the id, or "" if none has one
    private fun getCommunityName(id: Int) = sharedPreferences.ownProfile.communities.fold("") { acc, community ->
            if (community.pk == id) community.displayName ?: acc else acc
    }
}
