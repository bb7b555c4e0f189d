package com.dorralia.raftr.repository.raft

import com.dorralia.raftr.api.GsonForceNull
import com.dorralia.raftr.api.entities.Raft

/**
 * Raft settings calls, and the rafts changed on one screen (by pk) for the other screens to show
 * the fresh copy.
 */
class RaftRepository(private val client: RaftClient = RaftClient()) {
    val updated: MutableMap<Int, Raft> = HashMap()

    suspend fun getRaftPreferences(raftPk: String) = client.api.getRaftPreferences(raftPk)

    /** Sets the preference's value; a null [mutedUntil] is sent as null, so no mute end stays. */
    suspend fun editRaftPreference(raftPk: String, preferencePk: Int, value: Int?, mutedUntil: String?) =
        client.api.editRaftPreference(
            raftPk, preferencePk, mapOf("notifications_preference" to value, "muted_until" to GsonForceNull(mutedUntil))
        )

    /** Changes only the given fields; a null value is sent as null, which clears the field. */
    suspend fun patchRaft(raftPk: String, body: Map<String, Any?>) =
        client.api.patchRaft(raftPk, body.mapValues { GsonForceNull(it.value) })

    suspend fun deleteRaft(raftPk: String) = client.api.deleteRaft(raftPk)

    suspend fun getSuggestedLocations(page: Int, limit: Int) = client.api.getSuggestedLocations(page, limit)
}
