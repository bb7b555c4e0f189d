/*
 * Emitted through isolatedBadgesFlow; its single case carries the earned badges.
 */
package com.dorralia.raftr.badges.isolated

import com.dorralia.raftr.profile.Badge

sealed class IsolatedBadgesState {
    class OnEarnedBadgesReceived(val badges: List<Badge>) : IsolatedBadgesState()
}
