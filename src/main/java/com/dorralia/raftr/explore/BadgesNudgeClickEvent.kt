/*
 * Read-only holder of one UserNudge, named for a badges nudge click.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class BadgesNudgeClickEvent(val nudge: UserNudge)
