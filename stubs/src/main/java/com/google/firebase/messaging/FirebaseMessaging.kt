// Stand-in for Firebase Cloud Messaging, which can't run here (no Google Play services, no
// Firebase project): only the members the app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/** Issues this device's push token: one per process, as no push service can be reached here. */
class FirebaseMessaging private constructor() {

    private val deviceToken: String = UUID.randomUUID().toString().replace("-", "")

    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
