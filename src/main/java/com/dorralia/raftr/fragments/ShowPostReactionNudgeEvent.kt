/*
 * Carries one required integer, yPos, and has no default.
 */
package com.dorralia.raftr.fragments

class ShowPostReactionNudgeEvent(val yPos: Int)
