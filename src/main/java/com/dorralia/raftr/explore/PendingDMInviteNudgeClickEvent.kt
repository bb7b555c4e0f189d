/*
 * Immutable wrapper around one UserNudge, passed in and never changed afterwards.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class PendingDMInviteNudgeClickEvent(val nudge: UserNudge)
