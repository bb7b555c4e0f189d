package com.dorralia.raftr.analytics

import android.content.Context
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import timber.log.Timber

/**
 * The app's analytics: records tracked events, screens and the identified user in this process
 * (the latest [MAX_RECORDS] are kept and logged), and gives the user id to Firebase Analytics as a
 * user property.
 */
class Analytics private constructor(private val context: Context?) {

    /** One recorded call: "track", "screen", "identify" or "reset", its name and its values. */
    data class Record(
        val type: String,
        val name: String,
        val properties: Map<String, Any?>,
        val userId: String?,
        val time: Long = System.currentTimeMillis()
    )

    fun track(event: Track) = record("track", event.event, event.properties + event.params)

    fun screen(screen: Screen) = record("screen", screen.name, emptyMap())

    fun identify(identify: Identify) {
        synchronized(records) { identity = identify }
        record(
            "identify", identify.userId ?: "", mapOf(
                "email" to identify.email, "community" to identify.community,
                "demographic" to identify.demographic, "graduationYear" to identify.graduationYear
            )
        )
        context?.let { FirebaseAnalytics.getInstance(it).setUserProperty(USER_ID, identify.userId) }
    }

    /** Forgets the identified user, as on log out. */
    fun reset() {
        record("reset", "", emptyMap())
        synchronized(records) { identity = null }
        context?.let { FirebaseAnalytics.getInstance(it).setUserProperty(USER_ID, null) }
    }

    private fun record(type: String, name: String, properties: Map<String, Any?>) {
        val record = Record(type, name, properties, identity?.userId)
        synchronized(records) {
            records.addLast(record)
            while (records.size > MAX_RECORDS) records.removeFirst()
        }
        Timber.d("analytics %s %s %s", type, name, properties)
    }

    companion object {
        const val MAX_RECORDS = 200
        private const val USER_ID = "user_id"
        private val records = ArrayDeque<Record>()
        private var identity: Identify? = null

        @JvmStatic
        fun with(context: Context?): Analytics = Analytics(context?.applicationContext)

        @JvmStatic
        fun withFragment(fragment: Fragment): Analytics = with(fragment.context)

        /** The recorded calls, oldest first. */
        @JvmStatic
        fun recorded(): List<Record> = synchronized(records) { records.toList() }

        /** The user of the latest identify, until reset. */
        @JvmStatic
        fun identity(): Identify? = synchronized(records) { identity }
    }
}
