package com.dorralia.raftr.channel.ui

import com.dorralia.raftr.nudge.NudgeData
import com.dorralia.raftr.nudge.UserNudge

/** True when the pending nudges hold the channel settings nudge. */
fun shouldShowChannelInfoNudge(nudges: List<UserNudge>) =
    nudges.any { it.title == NudgeData.CHAT_SETTINGS.title }
