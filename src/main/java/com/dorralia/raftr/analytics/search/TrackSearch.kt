/*
 * Builds the analytics event for a content filter applied in search. It adds the filter and
 * content type, then the profile's info and the content category, and returns the event unsent.
 */
package com.dorralia.raftr.analytics.search

import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.api.entities.Profile

/** Search events. */
class TrackSearch(event: String) : Track(event) {
    companion object {
        @JvmStatic
        fun onContentFiltered(profile: Profile?, contentFilter: String?, contentType: String?) = TrackSearch("Search Content Filtered").apply {
            addProperties("contentFilter", contentFilter)
            addProperties("contentType", contentType)
            TrackProfile.addProfileInfo(this, profile)
            TrackCategory.addContentCategory(this)
        }
    }
}
