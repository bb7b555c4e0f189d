/*
 * Carries one UserNudge as its only, read-only, constructor-set property.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class PendingDMInviteNudgeViewedEvent(val nudge: UserNudge)
