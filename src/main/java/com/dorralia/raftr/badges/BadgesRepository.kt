package com.dorralia.raftr.badges

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.profile.Badge
import retrofit2.Response

/** Badge lists; the in-progress list is paged here, page 1 first. */
class BadgesRepository(private val client: BadgesClient) {

    private val pageSize = 20
    private var inProgressPage = 1
    /** False once the in-progress list has no next page. */
    var hasMoreMyBadges = true

    /** The first [limit] badges the user earned; the total is the page's count. */
    suspend fun getMyBadges(limit: Int): Response<PagedResult<Badge>> = client.getApi().getMyBadges(1, limit)

    suspend fun getUserBadges(userId: String): Response<PagedResult<Badge>> = client.getApi().getUserBadges(userId)

    suspend fun getMyInProgressBadges(): Response<PagedResult<Badge>> {
        inProgressPage = 1
        return client.getApi().getMyInProgressBadges(inProgressPage, pageSize, null).also {
            hasMoreMyBadges = it.body()?.links?.next != null
        }
    }

    suspend fun getMyInProgressBadgesNextPage(): Response<PagedResult<Badge>> {
        inProgressPage++
        return client.getApi().getMyInProgressBadges(inProgressPage, pageSize, null).also {
            hasMoreMyBadges = it.body()?.links?.next != null
        }
    }

    /** The first [limit] in-progress badges that are shown on the profile. */
    suspend fun getMyInProgressVisibleBadges(limit: Int): Response<PagedResult<Badge>> =
        client.getApi().getMyInProgressBadges(1, limit, visible = true)

    suspend fun setBadgeHidden(id: String, hidden: Boolean): Response<Badge> =
        client.getApi().setBadgeHidden(id, mapOf("hidden" to hidden))
}
