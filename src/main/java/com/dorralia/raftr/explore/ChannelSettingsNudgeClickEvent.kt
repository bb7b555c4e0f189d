/*
 * Carries one UserNudge for a channel settings nudge click, nothing more.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class ChannelSettingsNudgeClickEvent(val nudge: UserNudge)
