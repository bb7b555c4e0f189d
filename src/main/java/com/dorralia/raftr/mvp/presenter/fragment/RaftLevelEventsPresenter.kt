/*
 * Presenter for a raft's events fragment that forwards its calls to the view, which does the
 * actual filtering, feed display and result handling. Initialisation runs only while the inherited
 * needsRefresh flag is set; later calls just ask the view to check the events fragment.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.content.Intent

import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.filtertopics.SaveFilteredTopicsEvent
import com.dorralia.raftr.mvp.model.fragment.RaftLevelEventsModel
import com.dorralia.raftr.mvp.view.fragment.RaftLevelEventsView

class RaftLevelEventsPresenter internal constructor(model: RaftLevelEventsModel,
                                                    private val view: RaftLevelEventsView,
                                                    activityPresenter: BasePresenter?) :
        BaseFragmentPresenter(model, view, activityPresenter) {
    /**
     * Kept as a property typed as RaftLevelEventsModel so that initialize can set the raft; it is
     * assigned in the init block below.
     */
    private val model: RaftLevelEventsModel

    fun initialize(raft: Raft?, enablePin: Boolean, enableInterested: Boolean, event: Post?) {
        // needsRefresh comes from the base presenter; once it is cleared at the end of this
        // method, repeat calls skip model and view setup entirely.
        if (!needsRefresh) {
            view.checkEventsFragment()
            return
        }
        model.raft = raft
        // The raft is stored on the model even when null, but it is then force-unwrapped here, so
        // a null raft throws before needsRefresh is cleared.
        view.initView(raft!!, enablePin, enableInterested, event)
        needsRefresh = false
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        view.onActivityResult(requestCode, resultCode, data)
    }

    fun filterByTopic(event: SaveFilteredTopicsEvent) {
        view.filterByTopic(event)
    }

    fun filterByInterested() {
        view.filterByInterested()
    }

    fun showRaftLevelEventsFeed(event: Post?) {
        view.showRaftLevelEventsFeed(event)
    }

    fun updateEvent(event: Post) {
        view.updateEvent(event)
    }

    init {
        this.model = model
    }
}
