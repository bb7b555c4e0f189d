/*
 * Holds one UserNudge as a read-only property, set when the event is built.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class NotificationsNudgeViewedEvent(val nudge: UserNudge)
