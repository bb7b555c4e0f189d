package com.dorralia.raftr.events.userprofile

import com.dorralia.raftr.api.entities.Profile

/**
 * profile is the profile whose friends are shown; null means the own profile.
 */
class OpenAllFriendsEvent(
    val profile: Profile? = null,
    val initialTab: String?,
    val section: String
) {

    constructor(initialTab: String?, sectionSource: String) : this(null, initialTab, sectionSource)
}
