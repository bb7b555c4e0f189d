/*
 * Holds one UserNudge for an event interest nudge click, nothing else.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class EventInterestNudgeClickEvent(val nudge: UserNudge)
