/*
 * Routes the network calls of the sign-in flow. Login and reactivation go through
 * GetStartedClient's API and keep the returned token in RaftrData, while the other calls pass
 * straight through to the user, notification and alert repositories and return their responses
 * unchanged.
 */
package com.dorralia.raftr.getStarted

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.LoginResponse
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.login.LoginOptions
import com.dorralia.raftr.importantnudge.api.AlertMessageRepository
import com.dorralia.raftr.importantnudge.model.AlertMessage
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.repository.notifications.NotificationsRepository
import com.dorralia.raftr.repository.user.UserRepository
import com.dorralia.raftr.storage.RaftrData
import kotlinx.coroutines.flow.firstOrNull
import okhttp3.ResponseBody
import retrofit2.Response

/** Sign-in: login options, login or reactivation, and what the app loads right after. */
class GetStartedRepository(
    private val client: GetStartedClient,
    private val userRepository: UserRepository,
    private val notificationsRepository: NotificationsRepository,
    private val alertMessageRepository: AlertMessageRepository,
    private val raftrData: RaftrData
) {

    suspend fun getLoginOptions(email: String): Response<LoginOptions> = userRepository.getLoginOptions(email)

    /** A successful login stores the token at once, so the requests that follow carry it. */
    suspend fun logIn(email: String, password: String): Response<LoginResponse> =
        client.getApi().logIn(mapOf("email" to email, "password" to password)).also { keepToken(it) }

    /**
     * Keeps the token in the same way as logIn, so requests made after a reactivation carry it.
     */
    suspend fun reactivate(email: String, password: String): Response<LoginResponse> =
        client.getApi().reactivate(mapOf("email" to email, "password" to password)).also { keepToken(it) }

    private fun keepToken(response: Response<LoginResponse>) {
        // The token is written only when the response is successful and has a body; any other
        // response leaves the stored token unchanged.
        response.body()?.let { if (response.isSuccessful) raftrData.token = it.token }
    }

    /** The signed-in user's profile, fetched fresh (a previous user's cache is dropped first). */
    suspend fun fetchProfile(): Profile? {
        userRepository.clearUserCache()
        // firstOrNull takes only the first value the flow emits and gives null if the flow
        // completes without one.
        return userRepository.fetchProfileWithCache(force = true).firstOrNull()
    }

    suspend fun getNudges(): Response<PagedResult<UserNudge>> = notificationsRepository.getNudges()

    suspend fun getAlertMessages(): Response<PagedResult<AlertMessage>> = alertMessageRepository.getAlertMessages()

    suspend fun updateFcmToken(token: String, packageName: String): Response<ResponseBody> =
        userRepository.updateFcmToken(token, packageName)
}
