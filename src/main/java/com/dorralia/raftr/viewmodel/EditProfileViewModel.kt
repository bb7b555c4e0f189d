package com.dorralia.raftr.viewmodel

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.entities.CommunityProfileSettings
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.api.entities.profile.Phone
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.repository.editprofile.EditProfileRepository
import kotlinx.coroutines.launch

/**
 * Shared by the edit profile screens: the field being edited and its old value, the phone, the
 * joined communities and their profile settings, all kept in the repository.
 */
class EditProfileViewModel(private val repository: EditProfileRepository) : BaseViewModel() {

    var field: String?
        get() = repository.field
        set(value) { repository.field = value }

    var value: String?
        get() = repository.value
        set(value) { repository.value = value }

    var phone: Phone?
        get() = repository.phone
        set(value) { repository.phone = value }

    // Named apart on the JVM so the screens can also call getJoinedCommunities() / getLocation().
    @get:JvmName("joinedCommunitiesValue")
    @set:JvmName("joinedCommunitiesValue")
    var joinedCommunities: ArrayList<Community>?
        get() = repository.joinedCommunities
        set(value) { repository.joinedCommunities = value }

    @get:JvmName("locationValue")
    @set:JvmName("locationValue")
    var location: Location?
        get() = repository.location
        set(value) { repository.location = value }

    fun getJoinedCommunities(): ArrayList<Community>? = repository.joinedCommunities

    fun getLocation(): Location? = repository.location

    fun communityProfileSettings(): HashMap<Int, CommunityProfileSettings>? = repository.communityProfileSettings

    /** Loads the joined communities' profile settings, from the cache when it has them. */
    fun getCommunitySettings() {
        viewModelScope.launch { repository.fetchJoinedCommunitiesSettings() }
    }

    /** Reloads the settings from the backend after one of them was edited. */
    fun refreshCachedCommunitySettings() {
        viewModelScope.launch { repository.fetchJoinedCommunitiesSettings(force = true) }
    }

    /** Forgets this edit session's values. */
    fun reset() {
        repository.field = null
        repository.value = null
        repository.location = null
        repository.joinedCommunities = null
        repository.phone = null
    }
}
