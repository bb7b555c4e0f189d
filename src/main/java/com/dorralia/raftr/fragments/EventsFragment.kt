package com.dorralia.raftr.fragments

import com.dorralia.raftr.nudge.NudgeData
import com.dorralia.raftr.nudge.UserNudge

/**
 * A null list gives false, the same as having no matching title.
 */
fun shouldShowInterestNudge(nudges: List<UserNudge>?) =
    nudges?.any { it.title == NudgeData.EVENT_INTEREST.title } == true
