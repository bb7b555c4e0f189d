package com.dorralia.raftr.fragments

import com.dorralia.raftr.nudge.UserNudge

/** The same as shouldShowInterestNudge(nudges), called on the nudges. */
fun List<UserNudge>?.shouldShowInterestNudge() = shouldShowInterestNudge(this)
