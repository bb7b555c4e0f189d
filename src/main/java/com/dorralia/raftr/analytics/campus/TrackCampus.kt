/*
 * Builds campus page events through one private build. It always starts with subpageId and
 * subpageTitle, then adds the caller's extra pairs, the profile keys and finally the content
 * category. Every factory therefore needs the subpage id as a non-null Int, while the title may be
 * null.
 */
package com.dorralia.raftr.analytics.campus

import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.api.entities.Announcement
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Profile

/** Campus page events; each carries the campus subpage the user is on. */
class TrackCampus(event: String) : Track(event) {
    companion object {
        private fun build(event: String, profile: Profile?, subpageId: Int, subpageTitle: String?, vararg properties: Pair<String, Any?>) =
            TrackCampus(event).apply {
                addProperties("subpageId", subpageId)
                addProperties("subpageTitle", subpageTitle)
                properties.forEach { addProperties(it.first, it.second) }
                TrackProfile.addProfileInfo(this, profile)
                TrackCategory.addContentCategory(this)
            }

        @JvmStatic fun trackCampusPageViewed(profile: Profile?, subpageId: Int, subpageTitle: String?) = build("Campus Page Viewed", profile, subpageId, subpageTitle)
        @JvmStatic fun trackCommunityLocationChanged(profile: Profile?, subpageId: Int, subpageTitle: String?, locationName: String) = build("Campus Location Changed", profile, subpageId, subpageTitle, "locationName" to locationName)
        /**
         * Takes its arguments in a different order, with profile last. The section id and name are
         * null when exploreSection is null.
         */
        @JvmStatic fun trackContentMapAction(mapScreen: String, exploreSection: ExploreSection?, subpageId: Int, subpageTitle: String?, profile: Profile?) = build("Content Map Action", profile, subpageId, subpageTitle, "mapScreen" to mapScreen, "sectionId" to exploreSection?.pk, "sectionName" to exploreSection?.name)
        /**
         * Unlike the section-based factories, the section id and name are passed directly and
         * cannot be null.
         */
        @JvmStatic fun trackExtensionOpened(profile: Profile?, subpageId: Int, subpageTitle: String?, sectionId: Int, sectionName: String) = build("Campus Extension Opened", profile, subpageId, subpageTitle, "sectionId" to sectionId, "sectionName" to sectionName)
        /**
         * postId is read through the announcement's post, so either a null announcement or a null
         * post gives a null postId.
         */
        @JvmStatic fun trackOpenAnnouncement(profile: Profile?, announcement: Announcement?, subpageId: Int, subpageTitle: String?) = build("Campus Announcement Opened", profile, subpageId, subpageTitle, "announcementId" to announcement?.pk, "postId" to announcement?.post?.pk)
        @JvmStatic fun trackSpotlight(profile: Profile?, exploreSection: ExploreSection?, subpageId: Int, subpageTitle: String?) = build("Campus Spotlight Clicked", profile, subpageId, subpageTitle, "sectionId" to exploreSection?.pk, "sectionName" to exploreSection?.name)
    }
}
