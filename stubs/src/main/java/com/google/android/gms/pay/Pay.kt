// Stand-in for Google Pay's API entry point (com.google.android.gms:play-services-pay), which the
// registry doesn't serve. No wallet service exists here: the API answers "not eligible" and
// saving a pass opens nothing.
package com.google.android.gms.pay

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Pay {
    /** PayApiAvailabilityStatus.NOT_ELIGIBLE */
    private const val NOT_ELIGIBLE = 2

    @JvmStatic
    fun getClient(activity: Activity): PayClient = Client


    private object Client : PayClient {
        override fun getPayApiAvailabilityStatus(requestType: Int): Task<Int> = Tasks.forResult(NOT_ELIGIBLE)

        override fun savePassesJwt(jwt: String, activity: Activity, requestCode: Int) = Unit
    }
}
