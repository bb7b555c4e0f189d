/*
 * Event carrying a single UserNudge, read-only and given at construction time.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class NudgeViewedEvent(val nudge: UserNudge)
