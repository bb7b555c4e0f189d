/*
 * Here roomPk is a non-null Long, while StartBookmarksEvent holds it as a String.
 */
package com.dorralia.raftr.events.home

class StartChannelEventsEvent(val roomPk: Long, val roomImageUrl: String?)
