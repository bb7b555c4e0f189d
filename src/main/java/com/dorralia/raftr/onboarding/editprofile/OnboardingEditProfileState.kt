/*
 * States of the onboarding profile step: idle, profile saved, picture uploaded, or an error
 * message.
 */
package com.dorralia.raftr.onboarding.editprofile

import com.dorralia.raftr.api.entities.Profile

sealed class OnboardingEditProfileState {
    object OnIdle : OnboardingEditProfileState()
    data class OnProfileUpdated(val profile: Profile) : OnboardingEditProfileState()
    object OnImageUploaded : OnboardingEditProfileState()
    data class OnError(val errorMessage: String) : OnboardingEditProfileState()
}
