/*
 * Handles a check-in scan result: on success it reloads the event's checked-in users through the
 * fragment's view model, and on failure it does nothing.
 */
package com.dorralia.raftr.isolatedview

import android.content.Intent

internal class CheckInScanResultCallback(private val fragment: EventIsolatedViewFragment) :
    (Boolean, Intent?) -> Unit {

    override fun invoke(success: Boolean, data: Intent?) {
        if (success) {
            fragment.viewModel.fetchEventCheckedInUsers(fragment.viewModel.post.event.pk.toInt())
        }
    }
}
