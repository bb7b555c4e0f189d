/*
 * Outcomes published by SuspendDeleteAccountViewModel: Idle at the start, the profile returned by
 * a deletion request, or a completed suspension.
 */
package com.dorralia.raftr.suspendordelete

import com.dorralia.raftr.api.entities.Profile

sealed class SuspendDeleteAccountState {
    object Idle : SuspendDeleteAccountState()
    class OnReceivedUpdatedProfileEvent(val profile: Profile) : SuspendDeleteAccountState()
    object OnSuspendCompletedEvent : SuspendDeleteAccountState()
}
