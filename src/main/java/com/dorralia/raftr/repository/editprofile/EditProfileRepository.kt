/*
 * Holds mutable edit-profile state and builds a map of community profile settings, keyed by
 * community pk, from the user repository.
 */
package com.dorralia.raftr.repository.editprofile

import com.dorralia.raftr.api.entities.CommunityProfileSettings
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.Phone
import com.dorralia.raftr.repository.user.UserRepository

class EditProfileRepository(private val userRepository: UserRepository) {
    var field: String? = null
    var value: String? = null
    var location: Location? = null
    var joinedCommunities: ArrayList<Community>? = null
    var communityProfileSettings: HashMap<Int, CommunityProfileSettings>? = null
    var phone: Phone? = null

    suspend fun fetchJoinedCommunitiesSettings(force: Boolean = false) {
        // Each call replaces the whole map with a new one, so stale entries from an earlier fetch
        // never survive.
        communityProfileSettings =
            HashMap<Int, CommunityProfileSettings>().apply {
                // A null result leaves an empty map rather than null, and a repeated communityPk
                // keeps the last entry seen.
                userRepository.fetchJoinedCommunitiesSettings(force)?.forEach {
                    put(it.communityPk, it)
                }
            }
    }
}
