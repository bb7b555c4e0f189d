/*
 * Ends onboarding from a single done button. It looks up the stored onboarding nudge, marks it
 * read on the server, drops it from the stored nudges, and then restarts the app on MainActivity.
 * The whole sequence runs in lifecycleScope, so it stops if the activity is destroyed before home
 * is started. The nudge steps are skipped when no stored nudge has the onboarding title.
 */
package com.dorralia.raftr.onboarding.finish

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorralia.raftr.base.BaseActivityKt
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.ActivityOnboardingFinishBinding
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.nudge.NudgeData
import com.dorralia.raftr.repository.notifications.NotificationsRepository
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * The last onboarding screen. Finishing marks the onboarding nudge read, so onboarding is not
 * offered again, and opens home with its tour.
 */
class OnboardingFinishActivity : BaseActivityKt() {

    private lateinit var binding: ActivityOnboardingFinishBinding
    private val notificationsRepository: NotificationsRepository by inject()

    override val viewModel: BaseViewModel? get() = null

    override fun getBasePresenter(): BasePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingFinishBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.doneButton.setOnClickListener { finishOnboarding() }
    }

    private fun finishOnboarding() {
        // The button is disabled first so that repeated taps cannot run the sequence, and start
        // home, more than once.
        binding.doneButton.isEnabled = false
        // The nudge is matched by title, not by pk. A missing or null nudge list gives null, and
        // home then opens straight away.
        val nudge = sharedPreferences.userNudges?.firstOrNull { it.title == NudgeData.ONBOARDING.title }
        lifecycleScope.launch {
            if (nudge != null) {
                try {
                    notificationsRepository.setNudgeAsRead(nudge.pk.toString())
                } catch (e: Exception) {
                    // Home opens all the same; the nudge is offered again next time.
                }
                // This runs after the server call whether that call succeeded or failed. It
                // removes every stored nudge with this pk.
                sharedPreferences.userNudges = sharedPreferences.userNudges.filterNot { it.pk == nudge.pk }
            }
            startActivity(Intent(this@OnboardingFinishActivity, MainActivity::class.java).apply {
                putExtra("onboading_completed", true)
                putExtra("start_home_tour", true)
                // CLEAR_TASK together with NEW_TASK leaves home as the only activity, so back does
                // not return to onboarding.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
    }
}
