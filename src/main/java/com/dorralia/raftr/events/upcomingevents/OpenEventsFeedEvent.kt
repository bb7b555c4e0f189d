/*
 * An empty class with no state of its own.
 */
package com.dorralia.raftr.events.upcomingevents

class OpenEventsFeedEvent
