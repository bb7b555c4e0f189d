/*
 * An intro screen for the events tour that shows fixed text and reports the user's choice only
 * through the activity result. Each button sets a result and then finishes, so the screen closes
 * after one tap.
 */
package com.dorralia.raftr.onboarding.events

import android.app.Activity
import android.os.Bundle
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.onboarding.TrackOnboarding
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.ActivityOnboardingTourIntroBinding

/** Offers the events tour; OK starts it on the events feed, cancel skips it. */
class OnboardingEventsActivity : BaseActivityKt() {

    /**
     * Both base hooks return null because this screen loads no data and has no server state.
     */
    override val viewModel: BaseViewModel? get() = null

    override fun getBasePresenter(): BasePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityOnboardingTourIntroBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = "Events"
        binding.message.text = "See what is coming up in your community and save the events you like."
        binding.startButton.setOnClickListener {
            // The result is set before finish so that the caller receives it.
            setResult(Activity.RESULT_OK)
            finish()
        }
        binding.skipButton.setOnClickListener {
            // Only this button tracks the skip. A back press also closes the screen with
            // RESULT_CANCELED, but records no event.
            Analytics.with(this).track(TrackOnboarding.onOnboardingSkipped(profile, "EVENTS_TOUR"))
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }
}
