/*
 * Pages through the list of raft topics and changes a raft's topic through RaftrApiService, doing
 * network work on an IO thread and posting the results as bus events on the main thread. setRaft
 * stores the raft and takes its current topic's pk as selectedTopic. getTopics is called
 * repeatedly to load 20 topics per page until the server reports no next page. updateRaftTopic
 * sends the chosen topic id for the stored raft.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.PagedResult
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.api.entities.body.editraft.EditRaftTopicBody
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.raftsettings.RaftUpdateFailedEvent
import com.dorralia.raftr.events.raftsettings.RaftUpdateSuccessEvent
import com.dorralia.raftr.events.topics.FetchTopicsFailedEvent
import com.dorralia.raftr.events.topics.FetchTopicsScrollHintEvent
import com.dorralia.raftr.events.topics.FetchTopicsSuccessEvent
import com.dorralia.raftr.events.topics.LoadingTopicsEvent
import com.dorralia.raftr.utils.NetworkUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RaftTopicsModel : BaseFragmentModel() {

    var raft: Raft? = null
        private set
    private var page = 1
    private var hasMore = true
    var selectedTopic: Int = 0

    /**
     * Outside code can only set raft through this method. selectedTopic starts at the raft's
     * current topic, and callers can change it afterwards.
     */
    fun setRaft(raft: Raft) {
        this.raft = raft
        this.selectedTopic = raft.topic.pk
    }

    /**
     * Only hasMore stops a call. Loading true is posted before the request, and loading false is
     * posted after either outcome.
     */
    fun getTopics() {
            if (!hasMore)
                return
            bus.post(LoadingTopicsEvent(true))
            compositeSubscription.add(RaftrApiService.getInstance().getRaftTopics(page, 20)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : CustomDisposableObserver<PagedResult<Topic>>() {
                        override fun onError(e: Throwable) {
                            val errorData = NetworkUtils.getErrorType(e).second
                            // A failure event is always posted, and a missing body or detail gives
                            // an empty message. Loading is cleared
                            // either way.
                            bus.post(FetchTopicsFailedEvent(errorData.optString("detail")))
                            bus.post(LoadingTopicsEvent(false))
                        }

                        override fun onNext(topicPagedResult: PagedResult<Topic>) {
                            bus.post(FetchTopicsSuccessEvent(topicPagedResult.result))
                            // Example: page 1 with a next link posts no hint and moves to page 2,
                            // and page 2 with a next link posts the hint and moves to page 3. Any
                            // page without a next link sets hasMore to false, so later calls
                            // return at once.
                            if (topicPagedResult.links.next != null) {
                                if(page > 1){
                                    bus.post(FetchTopicsScrollHintEvent())
                                }
                                page++
                            } else {
                                hasMore = false
                            }
                            bus.post(LoadingTopicsEvent(false))
                        }
                    }))
        }

    /**
     * This requires raft to be set via setRaft. On success, the updated Raft returned by the
     * server is posted.
     */
    fun updateRaftTopic(topicId: String) {
        compositeSubscription.add(RaftrApiService.getInstance().editRaftTopic(raft!!.pk.toString(), EditRaftTopicBody(topicId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CustomDisposableObserver<Raft>() {

                    // As with the topic fetch, an error without a parsed body posts an empty message.
                    override fun onError(e: Throwable) {
                        val errorData = NetworkUtils.getErrorType(e).second
                        bus.post(RaftUpdateFailedEvent(errorData.optString("detail")))
                    }

                    override fun onNext(t: Raft) {
                        bus.post(RaftUpdateSuccessEvent(t))
                    }

                }))
    }

}
