/*
 * Handles the actions tapped on a chat notification by sending a heart reaction or an inline reply
 * to the server and then dismissing the notification. onReceive reads the intent extras keyed by
 * the companion constants and starts the matching RaftrApiService call. It keeps that call's
 * subscription in compositeSubscription. finish runs on success or error, cancels the notification
 * by id and disposes every stored subscription.
 */
package com.dorralia.raftr.firebase

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.GroupMessage
import com.dorralia.raftr.api.RaftrApiService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class NotificationReceiver : BroadcastReceiver() {

    /**
     * Holds the pending reaction or reply call so finish can dispose it.
     */
    private var compositeSubscription: CompositeDisposable = CompositeDisposable()

    companion object {
        const val MODE : String = "mode"
        const val REPLY : String = "reply"
        const val REACT : String = "react"
        const val MESSAGE_ID : String = "message_id"
        const val NOTIFICATION_ID : String = "notification_id"
        const val IS_DM : String = "is_dm"
        const val MESSAGE_TYPE : String = "message_type"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val rxReceiver = Observable.fromCallable {
            // MODE must be present or the !! throws; a mode other than REACT or REPLY sends
            // nothing and leaves the notification shown.
            when (intent.getStringExtra(MODE)!!) {
                REACT -> {
                    // Reacts to the message named by MESSAGE_ID with the heart reaction string;
                    // completion and error both end in finish.
                    val reactSubscription = RaftrApiService.getInstance()
                        .reactChatMessageObservable(intent.getStringExtra(MESSAGE_ID), context.getString(R.string.heart_reaction))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : DisposableObserver<Any>() {
                            override fun onNext(t: Any) {}

                            override fun onError(e: Throwable) {
                                finish(context, intent)
                            }

                            override fun onComplete() {
                                finish(context, intent)
                            }
                        })
                    compositeSubscription.add(reactSubscription)
                }
                REPLY -> {
                    // When the intent carries no remote input results, nothing is sent and finish
                    // is never called.
                    RemoteInput.getResultsFromIntent(intent)?.let {
                        // IS_DM decides which field MESSAGE_ID fills. With MESSAGE_ID "42" and
                        // IS_DM true the message gets messageId 42, otherwise it gets groupId 42.
                        // A non-numeric id makes toInt throw.
                        val message = if (intent.getBooleanExtra(IS_DM, false)) {
                            GroupMessage(messageId = intent.getStringExtra(MESSAGE_ID)!!.toInt(), description = it.getCharSequence("com.dorralia.raftr.handlers.extra.REPLY").toString())
                        } else {
                            GroupMessage(groupId = intent.getStringExtra(MESSAGE_ID)!!.toInt(), description = it.getCharSequence("com.dorralia.raftr.handlers.extra.REPLY").toString())
                        }

                        val replySubscription = RaftrApiService.getInstance()
                            .sendMessageObservable(message)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(object : DisposableObserver<Any>() {
                                override fun onNext(t: Any) {}

                                override fun onError(e: Throwable) {
                                    finish(context, intent)
                                }

                                override fun onComplete() {
                                    finish(context, intent)
                                }
                            })
                        compositeSubscription.add(replySubscription)
                    }
                }
            }
            // The emitted value only signals that the branch ran; the outer subscribe ignores it.
            true
        }

        rxReceiver.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{}
    }

    /**
     * Cancels by NOTIFICATION_ID, using id 0 when the extra is absent, then clears the container
     * so each stored observer is disposed.
     */
    internal fun finish(context: Context, intent: Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(intent.getIntExtra(NOTIFICATION_ID, 0))
        compositeSubscription.clear()
    }

}
