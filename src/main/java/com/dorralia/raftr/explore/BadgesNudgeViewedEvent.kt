/*
 * Wraps a single UserNudge as the badges nudge viewed event object.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class BadgesNudgeViewedEvent(val nudge: UserNudge)
