/*
 * Keeps the community the events tab last loaded for and fetches the notifications count. The
 * count or the failure message goes out on the bus rather than being returned. removeSavedTopics
 * drops the topic filter through the shared app data.
 */
package com.dorralia.raftr.mvp.model.fragment

import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseFragmentModel
import com.dorralia.raftr.events.GetNotificationsCountFailedEvent
import com.dorralia.raftr.events.GetNotificationsCountSuccessEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The events tab: the community its feeds were loaded for, and the unread notifications count. */
class EventsModel : BaseFragmentModel() {

    /**
     * Set and read by callers only; nothing in this class reads it.
     */
    var currentCommunity: Community? = null

    /** The topic filter belongs to the community being left. */
    fun removeSavedTopics() {
        raftrData.removeTopicsData()
    }

    fun retrieveNotificationsCount() {
        // The request runs on the IO scheduler and both callbacks run on the main thread. The
        // disposable is added to compositeSubscription with the model's other requests.
        compositeSubscription.add(RaftrApiService.getInstance().notificationsCount
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Int>() {
                override fun onNext(count: Int) {
                    bus.post(GetNotificationsCountSuccessEvent(count))
                }

                override fun onError(e: Throwable) {
                    bus.post(GetNotificationsCountFailedEvent(e.message))
                }
            }))
    }
}
