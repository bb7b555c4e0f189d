/*
 * Shows the first onboarding screen, which needs neither a view model nor a presenter. Start opens
 * the follow-users step and leaves this screen on the back stack. Skip logs an analytics event and
 * goes straight to the main screen, with a fresh task.
 */
package com.dorralia.raftr.onboarding

import android.content.Intent
import android.os.Bundle
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.onboarding.TrackOnboarding
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.ActivityOnboardingIntroBinding
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.onboarding.followusers.OnboardingFollowUsersActivity

/** The first onboarding screen: starts the steps (people to follow, then the profile) or skips. */
class OnboardingIntroActivity : BaseActivityKt() {

    private lateinit var binding: ActivityOnboardingIntroBinding

    /**
     * Null tells the base activity there is no view model to observe.
     */
    override val viewModel: BaseViewModel? get() = null

    override fun getBasePresenter(): BasePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingIntroBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.startButton.setOnClickListener {
            startActivity(Intent(this, OnboardingFollowUsersActivity::class.java))
        }
        binding.skipButton.setOnClickListener {
            // Records that onboarding was skipped from the intro screen, with the user's profile.
            Analytics.with(this).track(TrackOnboarding.onOnboardingSkipped(profile, "INTRO"))
            startActivity(Intent(this, MainActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK drops this screen and the activities below it, so Back
                // from the main screen cannot return to onboarding.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
    }
}
