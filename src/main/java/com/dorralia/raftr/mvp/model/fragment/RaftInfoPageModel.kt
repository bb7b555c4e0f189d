/*
 * Handles the actions of a raft info page, namely leaving, muting, unmuting, refetching and
 * getting a shortened share link, all applied to the raft held in the raft field. That field is
 * lateinit, so it must be assigned before any method runs. Results are posted as events. Leaving
 * reloads the user's joined rafts page by page into raftrData.ownProfile.myRafts before it reports
 * success. Muting and unmuting both end with fetchRaft, which replaces the raft field with the
 * server's copy.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.ShortUrlResult
import com.dorralia.raftr.api.entities.body.MuteAllNotificationsData
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.ShortUrlSuccessEvent
import com.dorralia.raftr.events.raftfp.FetchRaftFailedEvent
import com.dorralia.raftr.events.raftfp.FetchRaftSuccessEvent
import com.dorralia.raftr.events.raftinfo.LeaveRaftFailedEvent
import com.dorralia.raftr.events.raftinfo.LeaveRaftSuccessEvent
import com.dorralia.raftr.events.raftinfo.ShareRaftClickedEvent
import com.dorralia.raftr.events.raftinfo.ShareUrlFailedEvent
import com.dorralia.raftr.repository.RefreshRaftInfoEvent
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.BusProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import java.net.URLEncoder

class RaftInfoPageModel : BaseFragmentModel() {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var raft: Raft

    fun leaveRaft() {
        compositeSubscription.add(RaftrApiService
                .getInstance()
                .leaveRaft("${raft.pk}")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    public override fun onError(e: Throwable) {
                        bus.post(LeaveRaftFailedEvent())
                    }

                    public override fun onNext(result: ResponseBody) {
                        // The refresh event is posted right away, but LeaveRaftSuccessEvent waits
                        // until every page of joined rafts has been reloaded.
                        bus.post(RefreshRaftInfoEvent(raft.pk.toInt()))
                        updateMyRafts()
                    }
                }))
    }

    /**
     * Starts the reload at page 1 with an empty list.
     */
    fun updateMyRafts() {
        fetchJoinedRafts(1, ArrayList())
    }

    /**
     * Collects the joined rafts recursively: with three pages it requests page 1, then 2, then 3,
     * and when page 3 has no next link it stores all the rafts. A failure on any page posts
     * LeaveRaftFailedEvent and drops the rafts gathered so far.
     */
    private fun fetchJoinedRafts(page: Int, joinedRafts: ArrayList<Raft>) {
        compositeSubscription.add(RaftrApiService
                .getInstance()
                .getMyRafts(page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<PagedResult<Raft>>() {
                    public override fun onError(e: Throwable) {
                        bus.post(LeaveRaftFailedEvent())
                    }

                    public override fun onNext(rafts: PagedResult<Raft>) {
                        joinedRafts.addAll(rafts.result)
                        if (rafts.links.next != null) {
                            fetchJoinedRafts(page + 1, joinedRafts)
                        } else {
                            raftrData.ownProfile.myRafts = joinedRafts
                            bus.post(LeaveRaftSuccessEvent())
                        }
                    }
                }))
    }

    /**
     * The domain comes from the raftrData parameter, while the tracking values below come from the
     * model's own raftrData field.
     */
    fun getShareRaftUrl(raftrData: RaftrData) {
        var url: String

        var activeCommunityDomain = raftrData.ownProfile.activeCommunity.webClientUrl

        // Without a leader the link is just the domain plus "/raft/12" for pk 12. Otherwise it
        // adds invited_by and utm parameters holding the user's pk and the URL-encoded community
        // name.
        if (raft.leaderPk == null) {
            url = "$activeCommunityDomain/raft/${raft.pk}"
        } else {
            url = "$activeCommunityDomain/raft/${raft.pk}/?invited_by=${this.raftrData.ownProfile.pk}&utm_source=${this.raftrData.ownProfile.pk}&utm_term=${URLEncoder.encode(this.raftrData.ownProfile.activeCommunity.name, "UTF-8")}&utm_campaign=share"
        }

        compositeSubscription.add(
                RaftrApiService.getInstance().postShortUrl(url).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : CustomDisposableObserver<ShortUrlResult>() {
                            // Failure and the short-URL result go through
                            // BusProvider.getInstance(), while ShareRaftClickedEvent goes through
                            // the model's bus field.
                            public override fun onError(e: Throwable) {
                                BusProvider.getInstance().post(ShareUrlFailedEvent())
                            }

                            public override fun onNext(shortUrlResult: ShortUrlResult) {
                                bus.post(ShareRaftClickedEvent(raft))
                                BusProvider.getInstance().post(ShortUrlSuccessEvent(shortUrlResult, raft))
                            }
                        })
        )
    }

    override fun getOwnProfile(): Profile {
        return raftrData.ownProfile
    }

    /**
     * muteUntil is sent as given. With no observeOn, the callbacks run off the main thread, and
     * fetchRaft then delivers its own result on the main thread. Failures post
     * LeaveRaftFailedEvent.
     */
    fun muteRaft(muteUntil: String) {
        compositeSubscription.add(RaftrApiService
                .getInstance()
                .muteAllNotificationsOnRaft(raft.pk.toInt(), MuteAllNotificationsData(muteUntil))
                .subscribeOn(Schedulers.io())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    public override fun onError(e: Throwable) {
                        bus.post(LeaveRaftFailedEvent())
                    }

                    public override fun onNext(responseBody: ResponseBody) {
                        fetchRaft()
                    }
                }))
    }

    /**
     * Works like muteRaft, including no observeOn and LeaveRaftFailedEvent on error, and refetches
     * the raft so the page sees the new mute state.
     */
    fun unMuteRaft() {
        compositeSubscription.add(RaftrApiService
                .getInstance()
                .unMuteAllNotificationsOnRaft(raft.pk.toInt())
                .subscribeOn(Schedulers.io())
                .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                    public override fun onError(e: Throwable) {
                        bus.post(LeaveRaftFailedEvent())
                    }

                    public override fun onNext(responseBody: ResponseBody) {
                        fetchRaft()
                    }
                }))
    }

    /**
     * The raft field is replaced before FetchRaftSuccessEvent is posted, so listeners that read
     * model.raft see the new data.
     */
    fun fetchRaft() {
        compositeSubscription.add(RaftrApiService
                .getInstance()
                .getRaft(raft.pk)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Raft>() {
                    override fun onError(e: Throwable) {
                        bus.post(FetchRaftFailedEvent())
                    }

                    override fun onNext(raft: Raft) {
                        // The qualified this is needed because the onNext parameter has the same
                        // name as the field.
                        this@RaftInfoPageModel.raft = raft
                        bus.post(FetchRaftSuccessEvent())
                    }
                }))
    }


}
