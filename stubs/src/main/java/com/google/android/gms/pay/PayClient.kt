// Stand-in for Google Pay's API client (com.google.android.gms:play-services-pay), which the
// registry doesn't serve.
package com.google.android.gms.pay

import android.app.Activity
import com.google.android.gms.tasks.Task

interface PayClient {
    fun getPayApiAvailabilityStatus(requestType: Int): Task<Int>

    fun savePassesJwt(jwt: String, activity: Activity, requestCode: Int)
}
