/*
 * Immutable event holding one UserNudge; the nudge is never reassigned after construction.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class NotificationsNudgeClickEvent(val nudge: UserNudge)
