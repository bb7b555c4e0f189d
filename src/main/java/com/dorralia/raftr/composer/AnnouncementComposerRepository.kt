/*
 * Passes calls straight through to two Retrofit clients. The announcement API handles tags, the
 * remaining count and sharing, and the post composer API creates posts. Nothing is wrapped or
 * mapped, so callers receive the raw Response.
 */
package com.dorralia.raftr.composer

import com.dorralia.raftr.api.entities.body.SharePostAnnouncementBody
import com.dorralia.raftr.composer.entities.PostBody

class AnnouncementComposerRepository(
    private val client: AnnouncementComposerClient,
    private val postComposerClient: PostComposerClient
) {
    suspend fun getTags(raftPk: String, slug: String?, page: Int) =
        client.api.getTags(raftPk, slug, page, TAGS_LIMIT)

    suspend fun getRemainingAnnouncements(profilePk: Int, notificationDate: String) =
        client.api.getRemainingAnnouncements(profilePk, notificationDate)

    suspend fun sharePostWithAnnouncement(body: SharePostAnnouncementBody) =
        client.api.sharePostWithAnnouncement(body)

    /** Creates the post together with the announcements it carries. */
    suspend fun createPost(body: PostBody) = postComposerClient.api.createPost(body)

    companion object {
        // Page size for every tag request; callers pick only the page.
        private const val TAGS_LIMIT = 20
    }
}
