/*
 * Pages through the files of a channel, or of a direct conversation when no room is set. Each page
 * is posted as FilesReceived and each failure as FilesFailed. The loading flag keeps one request
 * in flight, and the generation counter lets resetPagination discard answers to requests sent
 * before it.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Attachment
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Pages through the files shared in a channel, or in the DM with a user. */
class ChannelFilesModel : BaseFragmentModel() {

    class FilesReceived(val files: List<Attachment>)
    class FilesFailed(val message: String?)

    /**
     * Takes precedence over profile: when it is set, the channel's files are requested and profile
     * is ignored.
     */
    var room: Room? = null
    var profile: Profile? = null
    private var page = 1
    private var hasMore = true
    private var loading = false
    /**
     * Incremented on every reset; a response is applied only if the value captured when its
     * request was sent still matches.
     */
    private var generation = 0

    fun resetPagination() {
        page = 1
        hasMore = true
        // Bumping generation makes an in-flight answer stale, and clearing loading lets a new
        // first page start at once. For example, a page-3 response landing after the reset is
        // ignored, while the following page-1 request is honoured.
        generation++
        loading = false
    }

    fun getFiles() {
        if (!hasMore || loading) return
        loading = true
        val gen = generation
        val api = RaftrApiService.getInstance()
        // The local copy lets the null check smart-cast room for building the request.
        val room = room
        // With neither room nor profile set, 0 is sent as the user pk.
        val source = if (room != null) api.getRoomFiles(room.pk, page, LIMIT) else api.getDMFiles(profile?.pk ?: 0, page, LIMIT)
        compositeSubscription.add(source
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<PagedResult<Attachment>>() {
                override fun onNext(result: PagedResult<Attachment>) {
                    if (gen != generation) return
                    loading = false
                    hasMore = result.links.next != null
                    page++
                    bus.post(FilesReceived(result.result))
                }

                override fun onError(e: Throwable) {
                    if (gen != generation) return
                    loading = false
                    bus.post(FilesFailed(e.message))
                }
            }))
    }

    companion object {
        private const val LIMIT = 20
    }
}
