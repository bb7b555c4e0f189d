package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.NudgeData
import com.dorralia.raftr.nudge.UserNudge

/** True when the pending nudges hold the notifications nudge; a null list gives false. */
fun shouldShowNotificationsNudge(nudges: List<UserNudge>?) =
    nudges?.any { it.title == NudgeData.NOTIFICATIONS.title } == true

@JvmName("shouldShowNotificationsNudgeIn")
fun List<UserNudge>?.shouldShowNotificationsNudge() = shouldShowNotificationsNudge(this)
