/*
 * Changes one raft's permission setting for a content kind, deletes all content of that kind, and
 * pages through the raft's channels. settingsType picks the JSON key or content type. raft
 * supplies the pk and is replaced by the server's copy after a patch. raft must be set before any
 * of these calls, since each dereferences it with !!. Each request goes through call, which runs
 * on the io scheduler, delivers on the main thread and posts SettingsFailed for any error.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.GsonForceNull
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.fragments.ContentSettingsFragment.SettingsType
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Who may create one kind of content in a raft (posts, events, cross posts or channels), deleting
 * all of it, and the channels the user manages.
 */
class ContentSettingsModel : BaseFragmentModel() {

    class RaftUpdated(val raft: Raft)
    class ContentDeleted
    class ChannelsReceived(val channels: List<Room>)
    class SettingsFailed(val message: String?)

    var raft: Raft? = null
    var settingsType: SettingsType? = null
    private var channelsPage = 1
    private var hasMoreChannels = true

    /** null: nobody may create; [Raft.ALLOWED]: every member; [ONLY_ADMINS]: leaders only. */
    fun setAllowedStatus(status: Int?) {
        // Each settings type maps to its own raft field; for example, Events patches
        // events_allowed_status.
        val key = when (settingsType) {
            SettingsType.Posts -> "posts_allowed_status"
            SettingsType.Events -> "events_allowed_status"
            SettingsType.CrossPosts -> "cross_posts_allowed_status"
            SettingsType.ChatChannels -> "chat_channels_allowed_status"
            // Without a type, nothing is sent.
            null -> return
        }
        call(RaftrApiService.getInstance().patchRaft(raft!!.pk, mapOf(key to GsonForceNull(status)))) {
            // The raft returned by the server replaces the stored one, so later calls and
            // receivers see its current settings.
            raft = it
            bus.post(RaftUpdated(it))
        }
    }

    fun deleteAll() {
        // Only posts, events and cross posts map to a type. ChatChannels, or no type at all,
        // returns without a request.
        val type = when (settingsType) {
            SettingsType.Posts -> "posts"
            SettingsType.Events -> "events"
            SettingsType.CrossPosts -> "cross_posts"
            else -> return
        }
        call(RaftrApiService.getInstance().deleteAllRaftContent(raft!!.pk, type)) { bus.post(ContentDeleted()) }
    }

    fun getChannels() {
        if (!hasMoreChannels) return
        // Channels come 20 at a time, and channelsPage and hasMoreChannels advance only after a
        // successful page.
        call(RaftrApiService.getInstance().getRaftRooms(raft!!.pk, null, channelsPage, 20)) { result: PagedResult<Room> ->
            hasMoreChannels = result.links.next != null
            channelsPage++
            bus.post(ChannelsReceived(result.result))
        }
    }

    private fun <T : Any> call(observable: Observable<T>, onResult: (T) -> Unit) {
        compositeSubscription.add(observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<T>() {
                override fun onNext(result: T) = onResult(result)
                override fun onError(e: Throwable) {
                    bus.post(SettingsFailed(e.message))
                }
            }))
    }

    companion object {
        const val ONLY_ADMINS = 2
    }
}
