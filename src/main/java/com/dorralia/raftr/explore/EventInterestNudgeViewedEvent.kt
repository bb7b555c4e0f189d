/*
 * Holds one UserNudge for an event interest nudge being viewed.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class EventInterestNudgeViewedEvent(val nudge: UserNudge)
