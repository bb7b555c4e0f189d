/*
 * Holds one UserNudge, set at construction and exposed as a val.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class PostsTourNudgeViewedEvent(val nudge: UserNudge)
