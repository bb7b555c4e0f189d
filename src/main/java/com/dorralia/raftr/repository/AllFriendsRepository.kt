package com.dorralia.raftr.repository

import com.dorralia.raftr.api.users.UsersApi

/** Following and followers of a user. */
class AllFriendsRepository(private val usersApi: UsersApi) {
    suspend fun followUser(userPk: Int) = usersApi.followUser(userPk.toString())

    suspend fun unFollowUser(userPk: Int) = usersApi.unFollowUser(userPk.toString())

    /** [type] is "following" or "followers"; a null [search] lists them all. */
    suspend fun getProfiles(userPk: Int, communityPk: Int, type: String, search: String?, page: Int, limit: Int) =
        usersApi.getFollowersAndFollowing(userPk.toString(), type, communityPk, search, page, limit)
}
