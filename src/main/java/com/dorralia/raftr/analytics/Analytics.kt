/*
 * Turns analytics calls into debug log lines and remembers the identified user for all of them.
 * Instances come from with or withFragment, which keep only the application context. identify and
 * reset store the user in a companion field that every instance shares, so each later record call
 * logs that user's id. When a context is present, identify and reset also set or clear the user id
 * property in Firebase Analytics.
 */
package com.dorralia.raftr.analytics

import android.content.Context
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import timber.log.Timber

/**
 * The app's analytics: logs tracked events, screens and the identified user, and gives the user id
 * to Firebase Analytics as a user property.
 */
class Analytics private constructor(private val context: Context?) {

    /**
     * Properties and params are merged into one map. On a shared key the params value wins,
     * because Map plus keeps the right side.
     */
    fun track(event: Track) = record("track", event.event, event.properties + event.params)

    fun screen(screen: Screen) = record("screen", screen.name, emptyMap())

    fun identify(identify: Identify) {
        // Stored before record, so this log line already carries the new user id. A null userId is
        // logged as an empty name.
        identity = identify
        record(
            "identify", identify.userId ?: "", mapOf(
                "email" to identify.email, "community" to identify.community,
                "demographic" to identify.demographic, "graduationYear" to identify.graduationYear
            )
        )
        // Skipped when no context was given. A null userId is passed on as is, which Firebase
        // treats as clearing the property.
        context?.let { FirebaseAnalytics.getInstance(it).setUserProperty(USER_ID, identify.userId) }
    }

    /** Forgets the identified user, as on log out. */
    fun reset() {
        // Logged before identity is cleared, so the reset line still shows the user being
        // forgotten.
        record("reset", "", emptyMap())
        identity = null
        context?.let { FirebaseAnalytics.getInstance(it).setUserProperty(USER_ID, null) }
    }

    private fun record(type: String, name: String, properties: Map<String, Any?>) {
        Timber.d("analytics %s %s %s user %s", type, name, properties, identity?.userId)
    }

    companion object {
        private const val USER_ID = "user_id"
        /**
         * Volatile, so a user set on one thread is seen by record on another. It is shared by
         * every Analytics instance.
         */
        @Volatile private var identity: Identify? = null

        @JvmStatic
        fun with(context: Context?): Analytics = Analytics(context?.applicationContext)

        @JvmStatic
        fun withFragment(fragment: Fragment): Analytics = with(fragment.context)
    }
}
