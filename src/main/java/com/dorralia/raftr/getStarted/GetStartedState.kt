/*
 * Lists the results GetStartedViewModel publishes to its screen: two click signals with no data,
 * and one data state for each loaded item that carries that item.
 */
package com.dorralia.raftr.getStarted

import com.dorralia.raftr.api.entities.LoginResponse
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.login.LoginOptions
import com.dorralia.raftr.importantnudge.model.AlertMessage
import com.dorralia.raftr.nudge.UserNudge

/**
 * Being sealed, a when over these states can be exhaustive without an else branch.
 */
sealed class GetStartedState {
    object OnClickTermsOfUse : GetStartedState()
    object OnClickPrivacyPolicy : GetStartedState()
    data class OnLoginOptionsReceived(val options: LoginOptions) : GetStartedState()
    data class OnLoginSuccess(val loginResponse: LoginResponse) : GetStartedState()
    data class OnProfileReceived(val profile: Profile) : GetStartedState()
    /**
     * Declared nullable, though GetStartedViewModel always passes the token it was given.
     */
    data class OnFcmTokenUpdated(val fcmToken: String?) : GetStartedState()
    data class OnNudgesReceived(val nudges: List<UserNudge>) : GetStartedState()
    data class OnAlertMessagesReceived(val alertMessages: List<AlertMessage>) : GetStartedState()
}
