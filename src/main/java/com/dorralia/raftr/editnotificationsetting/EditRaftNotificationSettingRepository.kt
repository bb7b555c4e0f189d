package com.dorralia.raftr.editnotificationsetting

import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.repository.raft.RaftRepository
import retrofit2.Response

/** Edits one notification preference of a raft. */
class EditRaftNotificationSettingRepository(private val raftRepository: RaftRepository) {

    /** Sets the value; a non-empty [mutedUntil] mutes the raft until then. */
    suspend fun editRaftPreference(
        raftPk: String,
        preferencePk: Int,
        notifications_preference: Int,
        mutedUntil: String? = null
    ): Response<NotificationsPreference> =
        raftRepository.editRaftPreference(raftPk, preferencePk, notifications_preference, mutedUntil)
}
