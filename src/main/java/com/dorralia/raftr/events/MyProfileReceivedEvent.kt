package com.dorralia.raftr.events

/**
 * Marker class with no fields; the profile itself is not carried.
 */
class MyProfileReceivedEvent
