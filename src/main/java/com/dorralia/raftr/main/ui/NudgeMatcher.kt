/*
 * Predicate matching any UserNudge whose pk equals the captured nudge's pk.
 */
package com.dorralia.raftr.main.ui

import com.dorralia.raftr.nudge.UserNudge

internal class NudgeMatcher(private val nudge: UserNudge) : (UserNudge) -> Boolean {
    override fun invoke(it: UserNudge) = it.pk == nudge.pk
}
