/*
 * Receives Firebase Cloud Messaging pushes, turns them into Android notifications, and reports
 * refreshed FCM tokens to the API. Each incoming message first registers the default and test
 * channels. In the background every payload goes to sendNotificationData; in the foreground only
 * test pushes are posted, along with an in-process broadcast. sendNotificationData parses the
 * "data" JSON twice: org.json reads the url, which NotificationMatcher maps to a target, and Gson
 * reads the rest into a Notification. It then fetches a rounded large icon, builds a
 * SplashActivity tap intent through getIntentForType, and for direct and chatroom messages adds
 * reply and like actions aimed at NotificationReceiver plus an optional thread group summary.
 */
package com.dorralia.raftr.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.text.HtmlCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.Gson
import com.dorralia.raftr.R
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.activities.SplashActivity
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.notification.TrackNotification
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Notification
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.NotificationMap
import com.dorralia.raftr.utils.NotificationMatcher

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.net.URLConnection
import java.util.Date
import java.util.regex.Pattern

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import org.koin.android.ext.android.inject

import timber.log.Timber

class RaftrMessagingService : FirebaseMessagingService() {
    companion object {
        /**
         * Key of the FCM data entry that holds the JSON payload; both the foreground and
         * background paths read it.
         */
        const val DATA = "data"
        /**
         * JSON field compared with TEST_NOTIFICATION in onMessageReceived to pick out test pushes.
         */
        private const val NOTIFICATION_TYPE = "notification_type_name"
        private const val TEST_NOTIFICATION = "test_notification"
        /**
         * Channel ids passed to NotificationCompat.Builder; checkNotificationChannels registers
         * both before any notification is built.
         */
        const val DEFAULT_CHANNEL_ID = "notify"
        const val TEST_CHANNEL_ID = "test_notify"

        /**
         * RemoteInput result key under which the text typed into the reply action reaches
         * NotificationReceiver.
         */
        const val EXTRA_REPLY = "com.dorralia.raftr.handlers.extra.REPLY"
        const val DIRECT = "direct"

        const val URL = "url"
        const val CHATROOM_MESSAGE = "chatroom_message"
        const val DIRECT_MESSAGE = "direct_message"
    }
    /**
     * Koin resolves this lazily on first access; getProfile reads the own profile from it for the
     * analytics event.
     */
    private val sharedPreferences: RaftrData by inject()

    /**
     * Holds the token upload subscription; onNewToken assigns a new CompositeDisposable on every
     * call.
     */
    private var compositeSubscription: CompositeDisposable? = null

    private fun getProfile(): Profile? {
        return sharedPreferences.getOwnProfile()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if anything for a notification channel has changed
        checkNotificationChannels()
        
        // In the background every message is handed on to the default channel. In the foreground
        // only test pushes get through, and all other messages are dropped here.
        if (!(this.application as RaftrApplication).isForeground) {
            sendNotificationData(remoteMessage.data)
        } else {
            // A missing notification_type_name key makes get throw JSONException, which the catch
            // below logs, so such foreground messages post nothing.
            remoteMessage.data[RaftrMessagingService.DATA]?.let {
                try {
                val dataJson = JSONObject(it)
                 if (dataJson.get(RaftrMessagingService.NOTIFICATION_TYPE) == RaftrMessagingService.TEST_NOTIFICATION) {
                     // Create a custom broadcast
                     sendTestPushLocalBroadcast()
                     // Test pushes use the high-importance test channel, and sendNotificationData
                     // gives them no tap intent.
                     sendNotificationData(remoteMessage.data, TEST_CHANNEL_ID)
                 }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Runs on every incoming message, so both channels exist before notify is called, and their
     * names and descriptions follow the current string resources; creating a channel with an id
     * that already exists does not add a second channel.
     */
    private fun checkNotificationChannels() {
        // Add default notification channel
        val name = getString(R.string.app_name)
        val descriptionText = getString(R.string.channel_description)
        createNotificationChannel(
            name,
            descriptionText,
            DEFAULT_CHANNEL_ID
        )

        // Add test notification channel
        val testName = getString(R.string.troubleshoot)
        val testDescriptionText = getString(R.string.test_notifications)
        // Only the test channel asks for high importance; the default channel takes
        // IMPORTANCE_DEFAULT from createNotificationChannel.
        createNotificationChannel(
            testName,
            testDescriptionText,
            TEST_CHANNEL_ID,
            NotificationManager.IMPORTANCE_HIGH
        )
    }

    private fun sendTestPushLocalBroadcast() {
        // LocalBroadcastManager keeps the broadcast inside the app process; receivers registered
        // for action test_push get a test_push extra set to true.
        val testPushIntent = Intent("test_push")
        testPushIntent.putExtra("test_push", true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(testPushIntent)
    }

    /**
     * Uploads the new token together with the package name on the io scheduler. Only after the
     * call emits a response is the token saved locally.
     */
    override fun onNewToken(token: String) {
        compositeSubscription = CompositeDisposable()

        val updateToken = RaftrApiService.getInstance()
            .updateFcmToken(token, applicationContext.packageName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<ResponseBody>() {
                override fun onNext(r: ResponseBody) {
                    // A fresh RaftrData is built from the application context here, rather than
                    // reusing the injected sharedPreferences instance.
                    val data = RaftrData(this@RaftrMessagingService.applicationContext)
                    data.setFcmToken(token)
                }

                // Errors are swallowed, so a failed upload leaves the locally saved token as it
                // was.
                override fun onError(e: Throwable) {}
            })
        compositeSubscription?.add(updateToken)
    }

    /**
     * Nothing is posted when the "data" entry is absent. JSONException, IOException,
     * ClassCastException (for example a non-string url) and NumberFormatException are logged
     * and skip the notification.
     * Other exceptions are not caught here.
     */
    private fun sendNotificationData(data: Map<String, String>, channelType: String = DEFAULT_CHANNEL_ID) {
        try {
            if (data[DATA] == null) {
                Timber.w("Notification with null data")
                return
            }
            // A missing url throws JSONException, and a non-string url throws ClassCastException
            // at the cast below; both end in the catch blocks at the bottom, so nothing is posted.
            val dataJson = JSONObject(data[DATA])
            val url = dataJson.get(URL) as String
            // The returned type and value choose the tap intent extras and the reply and like
            // extras; when it is null, the payload falls to the plain layout branch.
            val notificationProps = NotificationMatcher.getNotificationMap(url)
            val notificationData =
                Gson().fromJson(data[DATA], Notification::class.java)
            // Used as the notify id unless collapseId is set.
            val notificationId = notificationData.notification

            /*
             * Add roundedBitmap into Bitmap for the largeIcon
             */
            val roundedBitmap: Bitmap? =
                if (notificationData.image != null && !TextUtils.isEmpty(notificationData.image!!.url)) {
                    val imageUrl = notificationData.image!!.url
                    // The URL is constructed outside the inner try. A malformed image url throws
                    // MalformedURLException, which is an IOException, so it reaches the outer
                    // catch and the notification is skipped instead of falling back to the
                    // launcher icon.
                    val imageURL = java.net.URL(imageUrl)
                    try {
                        // The image is downloaded synchronously inside this call and traced by
                        // Firebase Performance Monitoring, and use closes the stream afterwards.
                        // Any exception while fetching, decoding or rounding falls back to the
                        // launcher icon.
                        val bmp = (FirebasePerfUrlConnection.instrument(imageURL.openConnection()) as URLConnection).getInputStream().use {
                            BitmapFactory.decodeStream(it)
                        }
                        getRoundedBitmap(
                            bmp
                        )
                    } catch (e: Exception) {
                        BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
                    }
                } else {
                    BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
                }

            /*
             * Add the intent which will be fired when the notification is tapped
             */
            val activityPendingIntent: PendingIntent?
            var details =
                Intent(this, SplashActivity::class.java)
            // Comment-related types keep the plain SplashActivity intent and add the matched value
            // as notification_comment directly, bypassing getIntentForType.
            if (!TextUtils.isEmpty(notificationData.notificationTypeName) && (notificationData.notificationTypeName == "comment_replies" || notificationData.notificationTypeName == "reply_user_tag" || notificationData.notificationTypeName == "new_comments")) {
                details.putExtra("notification_pk", notificationData.pk)
                details.putExtra("notification_comment", notificationProps.value)
            } else if (notificationProps != null) {
                details = getIntentForType(
                    notificationData.pk,
                    notificationProps
                )
            }

            // NEW_TASK together with CLEAR_TASK starts SplashActivity in a fresh task, replacing
            // any activities the app had open.
            details.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Test notifications get no content intent, so tapping them opens nothing.
            activityPendingIntent = if (notificationData.notificationTypeName == TEST_NOTIFICATION) {
                null
            } else {
                // Request codes are random in 0..99. PendingIntent identity ignores extras, so
                // different request codes keep separate PendingIntents for the same activity, and
                // FLAG_UPDATE_CURRENT refreshes the extras when a code repeats.
                PendingIntent.getActivity(
                    this,
                    (Math.random() * 100).toInt(),
                    details,
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }


            /*
             * If notification corresponding to a NotificationMatcher action of either
             * direct message or room message  then we want to build
             * a new notification with actions which could
             * be handled by the user directly through the
             * notification itself
             */
            val notificationAppTitle: String = getString(R.string.app_name)
            // Set only when a thread group summary is needed; summaryNotification below is the
            // message notification itself.
            var pushNotification: NotificationCompat.Builder? = null
            val summaryNotification: NotificationCompat.Builder = if (notificationProps != null
                && !TextUtils.isEmpty(notificationData.notificationTypeName)
            ) {
                // Only direct and chatroom messages get a parsed sender title and reply and like
                // actions.
                if (notificationData.notificationTypeName == "direct_message" || notificationData.notificationTypeName == "chatroom_message") {
                    // Takes the first two <strong> spans as sender and room. For
                    // "<strong>Ann</strong> in <strong>Lobby</strong>: hi", from is Ann, room is
                    // Lobby, and the title becomes "<strong>Ann</strong> @
                    // <strong>Lobby</strong>".
                    val matcher = Pattern.compile(
                        "<strong>(.+?)</strong>",
                        Pattern.DOTALL
                    ).matcher(notificationData.message)
                    var from = ""
                    try {
                        // group throws IllegalStateException when find found nothing, so from and
                        // room stay empty strings when the spans are missing.
                        matcher.find()
                        from = matcher.group(1) as String
                    } catch (e: IllegalStateException) {
                        Timber.e(e)
                    }
                    var room = ""
                    try {
                        matcher.find()
                        room = matcher.group(1) as String
                    } catch (e: IllegalStateException) {
                        Log.e("room matcher failed", e.message!!)
                    }

                    var contentText =
                        notificationData.message
                    var title: String? = null
                    val endNameIndex: Int
                    endNameIndex = if (!TextUtils.isEmpty(room)) {
                        title = "<strong>$from</strong> @ <strong>$room</strong>"
                        // With a room, the body starts at the last "</strong>:". For the message
                        // above that index is 37, so the body is "</strong>: hi", which loses that
                        // marker below and reads "hi".
                        contentText.lastIndexOf("</strong>:")
                    } else {
                        title = "<strong>$from</strong>"
                        // Without a room, "<strong>Ann</strong>: hi" gives index 11, and the body
                        // becomes " hi" once the prefix below is removed.
                        contentText.lastIndexOf("</strong>")
                    }
                    // -1 means the chosen marker is absent, so the app name becomes the title and
                    // the whole message becomes the body.
                    if (endNameIndex == -1) {
                        title = notificationAppTitle
                        contentText = notificationData.message
                    } else {
                        // The prefix is removed only when a colon follows the tag; otherwise the
                        // body keeps the leading </strong>, which goes through HtmlCompat with the
                        // rest.
                        contentText = notificationData.message.substring(endNameIndex).removePrefix("</strong>:")
                    }

                    // Reply and like actions are handled by NotificationReceiver
                    val replyPending = PendingIntent.getBroadcast(
                        applicationContext,
                        (Math.random() * 100).toInt(),
                        Intent(
                            applicationContext,
                            NotificationReceiver::class.java
                        )
                            .putExtra("mode", "reply")
                            .putExtra("is_dm", notificationData.url?.contains("direct"))
                            .putExtra(
                                "message_type",
                                when(notificationProps.type) {
                                            // Only MESSAGES_ROOM maps to
                                            // notification_message_room; every other type,
                                            // including the other room types, is sent as
                                            // notification_message.
                                            NotificationMatcher.Type.MESSAGES_ROOM -> "notification_message_room"
                                            else -> "notification_message"
                                }
                            )
                            .putExtra("message_id", notificationProps.value)
                            .putExtra("notification_id", notificationData.notification),
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    // Unlike the reply intent, the like intent sends messagePk as message_id
                    // instead of notificationProps.value, and it carries no is_dm extra.
                    val likePending = PendingIntent.getBroadcast(
                        applicationContext,
                        (Math.random() * 100).toInt(),
                        Intent(
                            applicationContext,
                            NotificationReceiver::class.java
                        )
                            .putExtra("mode", "react")
                            .putExtra(
                                "message_type",
                                 when(notificationProps.type) {
                                            NotificationMatcher.Type.MESSAGES_ROOM -> "notification_message_room"
                                             else -> "notification_message"
                                }
                            )
                            .putExtra("message_id", notificationProps.messagePk)
                            .putExtra("notification_id", notificationData.notification),
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )

                    val replyLabel = getString(R.string.reply)
                    // The reply action collects free text under EXTRA_REPLY; the like action has
                    // no input.
                    val remoteInput = RemoteInput.Builder(RaftrMessagingService.EXTRA_REPLY)
                        .setLabel(replyLabel)
                        .build()

                    val reactionLabel = getString(R.string.like)
                    val replyAction = NotificationCompat.Action.Builder(
                        R.drawable.raftr_icon_bw,
                        replyLabel, replyPending
                    )
                        .addRemoteInput(remoteInput)
                        .build()
                    val reactionAction = NotificationCompat.Action.Builder(
                        R.drawable.raftr_icon_bw,
                        reactionLabel,
                        likePending
                    )
                        .build()

                    val timestamp =
                        DataUtils.getTimestampDate(notificationData.created)
                    // Use thread id for grouping
                    pushNotification = if (!TextUtils.isEmpty(notificationData.threadId) && TextUtils.isEmpty(notificationData.collapseId)) {
                        NotificationCompat.Builder(this, channelType)
                            .setSmallIcon(R.drawable.raftr_icon_bw)
                            .setLargeIcon(roundedBitmap)
                            .setGroupSummary(true)
                            .setGroup(notificationData.threadId)
                            .setContentIntent(activityPendingIntent)
                    } else {
                        null
                    }
                    // The visible message, with the HTML title and body derived above, both action
                    // buttons, and auto-cancel on tap.
                    NotificationCompat.Builder(this, channelType)
                        .setSmallIcon(R.drawable.raftr_icon_bw)
                        .setLargeIcon(roundedBitmap)
                        .setWhen((timestamp ?: Date()).time)
                        .setContentTitle(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setContentText(HtmlCompat.fromHtml(contentText, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setStyle(
                            NotificationCompat.BigTextStyle()
                                .bigText(
                                    HtmlCompat.fromHtml(
                                        contentText,
                                        HtmlCompat.FROM_HTML_MODE_LEGACY
                                    )
                                )
                        )
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(activityPendingIntent)
                        // Automatically dismiss the notification when
                        // it is touched.
                        .setAutoCancel(true)
                        .addAction(replyAction)
                        .addAction(reactionAction)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setGroup(
                            if (!TextUtils.isEmpty(notificationData.threadId) && TextUtils.isEmpty(
                                    notificationData.collapseId
                                )
                            ) notificationData.threadId else ""
                        )
                } else {
                    // Matched url but not a direct or chatroom message: the app name is the title
                    // and the raw message is the HTML body, with no actions or grouping.
                    val contentText = notificationData.message
                    val timestamp =
                        DataUtils.getTimestampDate(notificationData.created)
                    NotificationCompat.Builder(this, channelType)
                        .setSmallIcon(R.drawable.raftr_icon_bw)
                        .setLargeIcon(roundedBitmap)
                        .setWhen((timestamp ?: Date()).time)
                        .setContentTitle(HtmlCompat.fromHtml(notificationAppTitle, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setContentText(HtmlCompat.fromHtml(contentText, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setStyle(
                            NotificationCompat.BigTextStyle()
                                .bigText(
                                    HtmlCompat.fromHtml(
                                        contentText,
                                        HtmlCompat.FROM_HTML_MODE_LEGACY
                                    )
                                )
                        )
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(activityPendingIntent) // Automatically dismiss the notification when
                        // it is touched.
                        .setAutoCancel(true)
                }
            } else {
                // No url match, or an empty type name: the same plain layout as the branch above.
                val contentText = notificationData.message
                val timestamp = DataUtils.getTimestampDate(notificationData.created)
                NotificationCompat.Builder(this, channelType)
                    .setSmallIcon(R.drawable.raftr_icon_bw)
                    .setLargeIcon(roundedBitmap)
                    .setWhen((timestamp ?: Date()).time)
                    .setContentTitle(HtmlCompat.fromHtml(notificationAppTitle, HtmlCompat.FROM_HTML_MODE_LEGACY))
                    .setContentText(HtmlCompat.fromHtml(contentText, HtmlCompat.FROM_HTML_MODE_LEGACY))
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(
                                HtmlCompat.fromHtml(
                                    contentText,
                                    HtmlCompat.FROM_HTML_MODE_LEGACY
                                )
                            )
                    )
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(activityPendingIntent) // Automatically dismiss the notification when
                    // it is touched.
                    .setAutoCancel(true)
            }

            // Track Notification push opened
            getProfile()?.let { Analytics.with(this).track(TrackNotification.onPushNotificationOpened(it)) }

            // notificationId is a unique int for each notification that you must define
            val managerCompat = NotificationManagerCompat.from(this)
            // The analytics event above is sent at posting time, and only when an own profile is
            // stored. The group summary is posted first, under an id made of the digits of
            // threadId, so "thread-42" gives 42. A threadId with no digits, or with more digits
            // than an Int holds, throws NumberFormatException; the catch below handles it and
            // neither notification is posted.
            if (pushNotification != null) {
                managerCompat.notify(
                    notificationData.threadId.filter(Char::isDigit).toInt(),
                    pushNotification.build()
                )
            }
            // A non-empty collapseId supplies the id from its digits, so a later push with the
            // same collapseId replaces the earlier notification; otherwise the payload's
            // notification number is used. Because collapseId also turns off grouping, only this
            // one notify happens in that case.
            managerCompat.notify(
                if (!TextUtils.isEmpty(notificationData.collapseId)) notificationData.collapseId.filter(
                    Char::isDigit
                ).toInt() else notificationId, summaryNotification.build()
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassCastException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a channel with the given id, visible name, description and importance, and registers
     * it with the system NotificationManager; checkNotificationChannels calls it once per channel
     * on every message.
     */
    private fun createNotificationChannel(
        name: CharSequence,
        descriptionText: String,
        channelId: String,
        importance: Int = NotificationManager.IMPORTANCE_DEFAULT
    ) {
        val channel = NotificationChannel(channelId, name, importance).apply {
            description = descriptionText
        }
        // Register the channel with the system
        val notificationManager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Looks a channel up by its user-visible name rather than its id and returns the first match,
     * or null when none of the registered channels has that name.
     */
    private fun getNotificationChannel(
        notificationManager: NotificationManager,
        channelName: String
    ): NotificationChannel? {
        val notificationChannels = notificationManager.notificationChannels
        for (channel in notificationChannels) {
            if (channel.name == channelName) {
                return channel
            }
        }
        return null
    }

    /**
     * Always puts the payload pk as notification_pk, then adds one extra chosen by the matched
     * type. Post types share notification_post, raft types share notification_raft, and the room
     * types that carry messages also add the message pk as an Int.
     */
    private fun getIntentForType(notificationId: Int, notification: NotificationMap): Intent {
        val intent = Intent(this, SplashActivity::class.java)
        intent.putExtra("notification_pk", notificationId)

        // With an empty value, only notification_pk is set, whatever the type.
        if (!TextUtils.isEmpty(notification.value)) {
            when (notification.type) {
                NotificationMatcher.Type.POST -> {
                    intent.putExtra("notification_post", notification.value)
                }
                NotificationMatcher.Type.POST_REACTION -> {
                    intent.putExtra("notification_post", notification.value)
                }
                NotificationMatcher.Type.POST_REPLY -> {
                    intent.putExtra("notification_post", notification.value)
                }
                NotificationMatcher.Type.PROFILE -> {
                    intent.putExtra("notification_profile", notification.value)
                }
                NotificationMatcher.Type.MESSAGES_DIRECT -> {
                    intent.putExtra("notification_message", notification.value)
                    // toInt throws NumberFormatException for a non-numeric pk; called from
                    // sendNotificationData, that skips the notification.
                    if (!TextUtils.isEmpty(notification.messagePk)) {
                        intent.putExtra("notification_message_pk", notification.messagePk.toInt())
                    }
                }
                NotificationMatcher.Type.MESSAGES_ROOM -> {
                    intent.putExtra("notification_message_room", notification.value)
                    if (!TextUtils.isEmpty(notification.messagePk)) {
                        intent.putExtra("notification_message_pk", notification.messagePk.toInt())
                    }
                }
                NotificationMatcher.Type.MESSAGES_ROOM_REQUESTS -> {
                    intent.putExtra("notifications_request_room", notification.value)
                }
                NotificationMatcher.Type.MESSAGES_ROOM_SUGGESTIONS -> {
                    intent.putExtra("notification_suggestion_room", notification.value)
                }
                NotificationMatcher.Type.MESSAGES_ROOM_FLAGGED -> {
                    intent.putExtra("notification_message_room", notification.value)
                    if (!TextUtils.isEmpty(notification.messagePk)) {
                        intent.putExtra("notification_message_pk", notification.messagePk.toInt())
                    }
                }
                NotificationMatcher.Type.RAFT -> {
                    intent.putExtra("notification_raft", notification.value)
                }
                NotificationMatcher.Type.RAFT_REQUESTS -> {
                    intent.putExtra("notification_raft", notification.value)
                }
                NotificationMatcher.Type.RAFT_FLAGGED -> {
                    intent.putExtra("notification_raft", notification.value)
                }
                NotificationMatcher.Type.MESSAGES_ROOM_JOIN -> {
                    intent.putExtra("notification_message_room", notification.value)
                    if (!TextUtils.isEmpty(notification.messagePk)) {
                        intent.putExtra("notification_message_pk", notification.messagePk.toInt())
                    }
                }
                NotificationMatcher.Type.MESSAGES_ROOM_ONLY -> {
                    intent.putExtra("notification_message_room", notification.value)
                    if (!TextUtils.isEmpty(notification.messagePk)) {
                        intent.putExtra("notification_message_pk", notification.messagePk.toInt())
                    }
                }
                else -> {}
            }
        }
        return intent
    }


    /**
     * Produces a square bitmap whose side is the shorter source side, with the source visible only
     * inside an inscribed circle and transparent outside it.
     */
    private fun getRoundedBitmap(source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        val output: Bitmap
        val endPoint: Float
        if (w > h) {
            output = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888)
            // Integer division sets the radius, so a side of 101 gives 50.0, leaving the last row
            // and column outside the circle.
            endPoint = (h / 2).toFloat()
        } else {
            output = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888)
            endPoint = (w / 2).toFloat()
        }
        val canvas = Canvas(output)
        val paint = Paint()
        // Source and destination use the same full-size rect, so the source is drawn unscaled at
        // the origin and clipped to the canvas. A 200×100 source yields its left 100×100 part
        // inside a circle of radius 50 centred at (50, 50).
        val rect = Rect(0, 0, w, h)
        paint.isAntiAlias = true
        // Clears the new bitmap to fully transparent so the area outside the circle stays empty.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawCircle(endPoint, endPoint, endPoint, paint)
        // SRC_IN keeps source pixels only where the circle has already been painted, which
        // produces the round mask.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, rect, rect, paint)
        return output
    }
}
