/*
 * Event object holding exactly one UserNudge, fixed once the object is created.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class PostReactionNudgeClickEvent(val nudge: UserNudge)
