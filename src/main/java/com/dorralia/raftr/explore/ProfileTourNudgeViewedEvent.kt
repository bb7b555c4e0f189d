/*
 * Event with a single immutable UserNudge property, given when it is constructed.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class ProfileTourNudgeViewedEvent(val nudge: UserNudge)
