/*
 * Read-only event wrapping a single UserNudge supplied through the constructor.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class PostReactionNudgeViewedEvent(val nudge: UserNudge)
