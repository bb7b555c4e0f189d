package com.dorralia.raftr.onboarding

import android.graphics.Color
import android.view.View
import com.dorralia.raftr.databinding.ViewOnboardingStepsBinding
import com.dorralia.raftr.nudge.NudgeData
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.utils.ColorHelper

/** The server asks for the onboarding flow through a pending onboarding nudge. */
fun List<UserNudge>?.hasOnboardingEnabled(): Boolean =
    this?.any { it.title == NudgeData.ONBOARDING.title } == true

fun List<UserNudge>?.hasHomeTourEnabled(): Boolean =
    this?.any { it.title == NudgeData.HOME_ONBOARDING.title } == true

fun ViewOnboardingStepsBinding.setStep1() = showStep(1)

fun ViewOnboardingStepsBinding.setStep2() = showStep(2)

fun ViewOnboardingStepsBinding.setStep3() = showStep(3)

fun ViewOnboardingStepsBinding.hideSkipButton() {
    skipButton.visibility = View.INVISIBLE
}

/** Steps up to [step] take the primary colour, the later ones its ten-percent tint. */
private fun ViewOnboardingStepsBinding.showStep(step: Int) {
    val done = Color.parseColor(ColorHelper.getPrimaryColor())
    val todo = Color.parseColor(ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor()))
    listOf(step1, step2, step3).forEachIndexed { index, view ->
        view.setBackgroundColor(if (index < step) done else todo)
    }
}
