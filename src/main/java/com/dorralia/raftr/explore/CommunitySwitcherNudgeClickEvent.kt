/*
 * Holds the UserNudge reported by a community switcher nudge click.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class CommunitySwitcherNudgeClickEvent(val nudge: UserNudge)
