/*
 * Carries one flag, enableInterested, which is false unless given.
 */
package com.dorralia.raftr.fragments

class ShowEventsTabEvent(val enableInterested: Boolean = false)
