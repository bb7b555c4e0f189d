package com.dorralia.raftr.utils

import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft

/**
 * Small questions asked of entities.
 */
object EntityUtils {

    /** Whether [raft] is among [rafts], by pk. */
    @JvmStatic
    fun containsRaft(rafts: List<Raft?>?, raft: Raft?): Boolean =
        raft?.pk != null && rafts?.any { it?.pk == raft.pk } == true

    /** The raft's image, or else its cover; empty when it has neither. */
    @JvmStatic
    fun getRaftImageUrl(raft: Raft?): String =
        raft?.image?.url?.takeIf { it.isNotEmpty() } ?: raft?.cover?.url ?: ""

    /** A group chat's name made of its members' first names. */
    @JvmStatic
    fun getGroupRoomName(memberPreview: List<Profile?>?): String =
        memberPreview.orEmpty().filterNotNull()
            .map { it.firstName?.takeIf { name -> name.isNotEmpty() } ?: it.name ?: "" }
            .filter { it.isNotEmpty() }
            .joinToString(", ")

    /** Where the post's event takes place, or else where the post was made. */
    @JvmStatic
    fun getEventLocation(post: Post?): Location? = post?.event?.location ?: post?.location
}
