/*
 * Wraps one read-only UserNudge for the edit profile nudge viewed event.
 */
package com.dorralia.raftr.explore

import com.dorralia.raftr.nudge.UserNudge

class EditProfileNudgeViewedEvent(val nudge: UserNudge)
