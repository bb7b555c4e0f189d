/*
 * Adds raft details to an analytics Track. addRaftInfo writes ID, title, verification, the user's
 * rank, a derived privacy level and solution names, while addIntegrationContentInfo and
 * addSolution each add one field. Each helper takes a nullable raft and does nothing when it is
 * null. Privacy is not read from the raft; it is computed from its membership type and search
 * visibility.
 */
package com.dorralia.raftr.analytics.common

import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.entities.Raft

import java.util.Locale

class TrackRaft(event: String): Track(event) {

    companion object {
        private const val RAFT_ID = "raftId"
        private const val RAFT_TITLE = "raftTitle"
        private const val RAFT_VERIFIED = "raftVerified"
        private const val RAFT_RANK = "raftRank"
        private const val RAFT_PRIVACY_STR = "raftPrivacy_str"
        private const val RAFT_PRIVACY = "raftPrivacy"
        private const val RAFT_TITLE_STR = "raftTitle_str"

        private const val RAFT_PRIVACY_PUBLIC = "PUBLIC"
        private const val RAFT_PRIVACY_PRIVATE = "PRIVATE"
        private const val RAFT_PRIVACY_SECRET = "SECRET"

        const val RAFT_SOLUTION = "solution"

        fun addRaftInfo(trackInput: Track, raft: Raft?) {
            raft?.let {
                trackInput.addProperties(RAFT_ID, it.pk)
                trackInput.addProperties(RAFT_TITLE, it.name)
                trackInput.addProperties(RAFT_TITLE_STR, it.name)
                trackInput.addProperties(RAFT_VERIFIED, it.isVerified)
                // Rank is optional; when present its name is uppercased with Locale.ROOT so the
                // value does not depend on the device locale.
                it.myRank?.let { rank ->
                    trackInput.addProperties(
                        RAFT_RANK,
                        rank.name.uppercase(Locale.ROOT)
                    )
                }
                // INVITE_ONLY and hidden from search and explore gives SECRET; OPEN gives PUBLIC;
                // anything else, such as INVITE_ONLY but visible, gives PRIVATE. The same value is
                // written again under the _str key below.
                trackInput.addProperties(
                    RAFT_PRIVACY,
                    if (it.membership == Raft.MembershipType.INVITE_ONLY && !it.isVisibleSearchAndExplore)
                        RAFT_PRIVACY_SECRET
                    else if (it.membership == Raft.MembershipType.OPEN)
                        RAFT_PRIVACY_PUBLIC
                    else
                        RAFT_PRIVACY_PRIVATE
                )
                trackInput.addProperties(
                    RAFT_PRIVACY_STR,
                    if (it.membership == Raft.MembershipType.INVITE_ONLY && !it.isVisibleSearchAndExplore)
                        RAFT_PRIVACY_SECRET
                    else if (it.membership == Raft.MembershipType.OPEN)
                        RAFT_PRIVACY_PUBLIC
                    else
                        RAFT_PRIVACY_PRIVATE
                )
                // Solution names are added only when non-null, exactly as addSolution does.
                it.solutionsNames?.let { solutions -> trackInput.addProperties(RAFT_SOLUTION, solutions) }
            }
        }

        fun addIntegrationContentInfo(trackInput: Track, raft: Raft?) {
            raft?.let {
                trackInput.addProperties("integrationContent", it.integrationContent)
            }
        }

        /**
         * Adds only the solution names, for events that need them without the rest of the raft
         * info.
         */
        fun addSolution(trackInput: Track, raft: Raft?) {
            raft?.let {
                it.solutionsNames?.let { solutions -> trackInput.addProperties(RAFT_SOLUTION, solutions) }
            }
        }
    }
}
