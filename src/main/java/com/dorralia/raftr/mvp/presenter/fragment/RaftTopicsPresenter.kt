/*
 * Presenter for a topic list, used either to change an existing raft's topic or just to pick a
 * topic and go back. Topics come from the model in pages and arrive as Otto events that are added
 * to the view. Whether the model has a raft decides what a selection does: it either sends an
 * update to the server and waits for the success or failure event, or posts the choice and closes
 * the screen.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.os.Handler

import com.squareup.otto.Subscribe
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.ErrorForSnackBarEvent
import com.dorralia.raftr.events.createraft.SaveSelectedTopicEvent
import com.dorralia.raftr.events.raftsettings.RaftUpdateFailedEvent
import com.dorralia.raftr.events.raftsettings.RaftUpdateSuccessEvent
import com.dorralia.raftr.events.topics.FetchTopicsFailedEvent
import com.dorralia.raftr.events.topics.FetchTopicsScrollHintEvent
import com.dorralia.raftr.events.topics.FetchTopicsSuccessEvent
import com.dorralia.raftr.events.topics.LoadMoreTopicsEvent
import com.dorralia.raftr.events.topics.LoadingTopicsEvent
import com.dorralia.raftr.events.topics.SelectedTopicEvent
import com.dorralia.raftr.mvp.model.fragment.RaftTopicsModel
import com.dorralia.raftr.mvp.view.fragment.RaftTopicsView

class RaftTopicsPresenter internal constructor(private val model: RaftTopicsModel,
                                               private val view: RaftTopicsView,
                                               activityPresenter: BasePresenter?) :
    BaseFragmentPresenter(model, view, activityPresenter) {
    /**
     * Overload for picking a topic; the given pk is marked as selected when the topics arrive, and
     * no raft is set.
     */
    fun initialize(topicPk: Int) {
        model.selectedTopic = topicPk
        initTopics()
    }

    fun initialize(raft: Raft?) {
        // A null raft throws here before any topics are requested.
        model.setRaft(raft!!)
        initTopics()
    }

    private fun initTopics() {
        model.getTopics()
    }

    @Subscribe
    fun onGetTopicsSuccess(event: FetchTopicsSuccessEvent) {
        // Only a positive pk counts as a selection; for example 0 or a negative value passes null,
        // so no topic is marked.
        view.addTopics(event.topics,
            if (model.selectedTopic > 0) model.selectedTopic else null)
    }

    @Subscribe
    fun onGetTopicsFailed(event: FetchTopicsFailedEvent?) {
        // A null event or a null message both post an empty snack-bar message.
        if (event != null) bus.post(ErrorForSnackBarEvent(event.errorMessage ?: "")) else
            bus.post(ErrorForSnackBarEvent(""))
    }

    @Subscribe
    fun onTopicSelected(event: SelectedTopicEvent) {
        // With a raft, the overlay stays up until onUpdateSuccess or onUpdateFailed closes it.
        if (model.raft != null) {
            showWaitOverlay()
            model.updateRaftTopic(event.topic.pk.toString())
        } else {
            // The Handler takes the current thread's looper, so the event is posted 200 ms later
            // on that thread, after onBackPressed below has already run.
            Handler().postDelayed({
                bus.post(SaveSelectedTopicEvent(event.topic))
            }, 200)
            view.activity!!.onBackPressed()
        }
    }

    @Subscribe
    fun onLoadMoreTopics(event: LoadMoreTopicsEvent?) {
        // Same model call as the first load; which page comes next is decided by the model.
        model.getTopics()
    }

    @Subscribe
    fun onUpdateSuccess(event: RaftUpdateSuccessEvent?) {
        closeWaitOverlay()
        // The screen closes only when the update succeeds; on failure it stays open and shows a
        // snack bar.
        view.activity!!.onBackPressed()
    }

    @Subscribe
    fun onUpdateFailed(event: RaftUpdateFailedEvent?) {
        closeWaitOverlay()
        if (event != null) bus.post(ErrorForSnackBarEvent(event.errorMessage ?: "")) else
            bus.post(ErrorForSnackBarEvent(""))
    }

    @Subscribe
    fun onLoadingTopics(event: LoadingTopicsEvent?) {
        // A null event counts as "not loading", so the overlay is closed.
        if (event != null) {
            if (event.isLoading) {
                showWaitOverlay()
            } else if (!event.isLoading) closeWaitOverlay()
        } else closeWaitOverlay()
    }

    @Subscribe
    fun onFetchTopicsScrollHintEvent(event: FetchTopicsScrollHintEvent){
        view.onScrollHintEvent()
    }
}
