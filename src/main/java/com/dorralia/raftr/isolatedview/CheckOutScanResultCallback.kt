/*
 * Handles a check-out scan result: on success it refetches the user's own event check-in, passing
 * true.
 */
package com.dorralia.raftr.isolatedview

import android.content.Intent

internal class CheckOutScanResultCallback(private val fragment: EventIsolatedViewFragment) :
    (Boolean, Intent?) -> Unit {

    override fun invoke(success: Boolean, data: Intent?) {
        if (success) {
            fragment.viewModel.getMyEventCheckIn(true)
        }
    }
}
