/*
 * Wraps UserRepository's follow and onboarding-user calls and keeps a page counter and a has-more
 * flag across calls. A first load resets the counter to page 1, and each next-page call advances
 * it before fetching.
 */
package com.dorralia.raftr.onboarding.followusers

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.repository.user.UserRepository
import retrofit2.Response

class OnboardingFollowUsersRepository(private val userRepository: UserRepository) {

    var usersPage: Int = 1
    /**
     * Set from whether the response body has a next link, so an error or empty body makes it
     * false.
     */
    var hasMoreUsers: Boolean = true

    suspend fun followUser(userId: String) = userRepository.followUser(userId)

    suspend fun unfollowUser(userId: String) = userRepository.unFollowUser(userId)

    suspend fun getUsersForOnboarding(): Response<PagedResult<Profile>> {
        usersPage = 1

        val response = userRepository.getUsersForOnboarding(usersPage)
        hasMoreUsers = response.body()?.links?.next != null
        return response
    }

    suspend fun getUsersForOnboardingNextPage(): Response<PagedResult<Profile>> {
        // Advances whatever the result, so after a first load the first next-page call fetches
        // page 2.
        usersPage += 1
        val response = userRepository.getUsersForOnboarding(usersPage)
        hasMoreUsers = response.body()?.links?.next != null
        return response
    }
}
