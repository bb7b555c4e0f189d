/*
 * Emitted through availableBadgesFlow; its single case carries the available badges.
 */
package com.dorralia.raftr.badges.isolated.availableBadges

import com.dorralia.raftr.profile.Badge

sealed class AvailableBadgesState {
    class OnAvailableBadgesReceived(val badges: List<Badge>) : AvailableBadgesState()
}
