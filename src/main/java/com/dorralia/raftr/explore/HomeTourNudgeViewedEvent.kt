/*
 * Wraps a single UserNudge in an immutable event object, fixed at construction.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class HomeTourNudgeViewedEvent(val nudge: UserNudge)
