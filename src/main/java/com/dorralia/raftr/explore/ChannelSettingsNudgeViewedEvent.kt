/*
 * Carries one UserNudge for a channel settings nudge being viewed.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class ChannelSettingsNudgeViewedEvent(val nudge: UserNudge)
