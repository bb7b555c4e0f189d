/*
 * Holds the UserNudge reported when a community switcher nudge is viewed.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class CommunitySwitcherNudgeViewedEvent(val nudge: UserNudge)
