/*
 * An intro screen for the profile tour that shows fixed text and returns the choice only as the
 * activity result. Either button closes the screen.
 */
package com.dorralia.raftr.onboarding.profile

import android.app.Activity
import android.os.Bundle
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.onboarding.TrackOnboarding
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.ActivityOnboardingTourIntroBinding

/** Offers the profile tour; the profile screen starts it when this screen closes. */
class OnboardingProfileActivity : BaseActivityKt() {

    /**
     * Both base hooks return null because nothing on this screen loads data.
     */
    override val viewModel: BaseViewModel? get() = null

    override fun getBasePresenter(): BasePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityOnboardingTourIntroBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = "Your profile"
        binding.message.text = "Let people know who you are: add a picture, a bio and your links."
        binding.startButton.setOnClickListener {
            // RESULT_OK is the only result that marks the tour as accepted.
            setResult(Activity.RESULT_OK)
            finish()
        }
        binding.skipButton.setOnClickListener {
            // Only this button tracks the skip. A back press also returns RESULT_CANCELED, but
            // untracked.
            Analytics.with(this).track(TrackOnboarding.onOnboardingSkipped(profile, "PROFILE_TOUR"))
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }
}
