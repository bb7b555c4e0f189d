/*
 * Gives the notification settings screens one place to fetch and change data. Most calls go to the
 * API that the client returns on each call. Chat rooms, tooltips and the own profile come from the
 * messages and user repositories instead. Every method except refreshProfile returns the raw
 * Retrofit Response, so callers must check success and read the body or error themselves. Channels
 * and PMGs share one rooms endpoint and differ only in the type string they pass.
 */
package com.dorralia.raftr.notificationSettings

import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.PreferencesCategory
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftPreference
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.RoomPreference
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.repository.messages.MessagesRepository
import com.dorralia.raftr.repository.raft.RaftRepository
import com.dorralia.raftr.repository.user.UserRepository
import kotlinx.coroutines.flow.firstOrNull
import okhttp3.ResponseBody
import retrofit2.Response

/** Notification preferences and the lists of rafts, rooms and DMs with their own settings. */
class NotificationSettingsRepository(
    private val messagesRepository: MessagesRepository,
    @Suppress("unused") private val raftRepository: RaftRepository,
    private val userRepository: UserRepository,
    private val client: NotificationSettingsClient
) {
    /**
     * One page of categories, wrapped in PagedResult; callers read its result list.
     */
    suspend fun getPreferenceCategories(): Response<PagedResult<PreferencesCategory>> =
        client.getApi().getPreferenceCategories()

    suspend fun getPreferenceCategory(categoryPk: String): Response<PreferencesCategory> =
        client.getApi().getPreferenceCategory(categoryPk)

    /**
     * Only the category's pk goes to the server; the whole category stays with the caller.
     */
    suspend fun getNotificationPreferences(category: PreferencesCategory): Response<List<NotificationsPreference>> =
        client.getApi().getNotificationPreferences(category.pk)

    /** Sets the preference's value; [mutedUntil] is sent only for a mute. */
    suspend fun editNotificationPreference(preferencePk: Int, value: Int, mutedUntil: String? = null): Response<NotificationsPreference> {
        // "value" is always in the body; the map allows null values but none is put in here.
        val body = mutableMapOf<String, Any?>("value" to value)
        // Without a mute the key is left out entirely rather than sent as null. For example, (5,
        // 0, null) sends {"value": 0}, while (5, 0, "…") also sends muted_until.
        if (mutedUntil != null) body["muted_until"] = mutedUntil
        return client.getApi().editNotificationPreference(preferencePk, body)
    }

    suspend fun getRaftsWithCustomSettings(page: Int, limit: Int): Response<PagedResult<RaftPreference>> =
        client.getApi().getRaftsWithCustomSettings(page, limit)

    /**
     * Same endpoint as getPMGsWithCustomSettings; only the "channel" type string differs.
     */
    suspend fun getChannelsWithCustomSettings(page: Int, limit: Int): Response<PagedResult<RoomPreference>> =
        client.getApi().getRoomsWithCustomSettings("channel", page, limit)

    /**
     * Same endpoint as getChannelsWithCustomSettings, with the "pmg" type string.
     */
    suspend fun getPMGsWithCustomSettings(page: Int, limit: Int): Response<PagedResult<RoomPreference>> =
        client.getApi().getRoomsWithCustomSettings("pmg", page, limit)

    suspend fun getMutedDms(page: Int, limit: Int): Response<PagedResult<Profile>> = client.getApi().getMutedDms(page, limit)

    suspend fun getRaft(raftPk: Int): Response<Raft> = client.getApi().getRaft(raftPk)

    suspend fun getChatRoom(id: String): Response<Room> = messagesRepository.getChatRoom(id)

    suspend fun fetchTooltip(pk: Int): Response<Tooltip> = userRepository.fetchTooltip(pk)

    suspend fun markTooltipViewed(pk: Int): Response<ResponseBody> = userRepository.markTooltipViewed(pk)

    /** The own profile fetched again, e.g. after a tooltip was marked seen. */
    suspend fun refreshProfile(): Profile? {
        // Expires the user cache before the forced fetch, so the two calls must stay in this
        // order.
        userRepository.markUserCacheExpired()
        // firstOrNull waits only for the first value the profile flow emits; if the flow ends with
        // no value, the result is null.
        return userRepository.fetchProfileWithCache(force = true).firstOrNull()
    }
}
