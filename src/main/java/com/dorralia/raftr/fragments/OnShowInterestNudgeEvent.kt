/*
 * Carries a single nullable Int, y, as an event payload.
 */
package com.dorralia.raftr.fragments

class OnShowInterestNudgeEvent(val y: Int?)
