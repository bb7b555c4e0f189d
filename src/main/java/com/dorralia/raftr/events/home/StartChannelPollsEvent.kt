/*
 * Same shape as StartChannelEventsEvent: a Long roomPk and a nullable image URL.
 */
package com.dorralia.raftr.events.home

class StartChannelPollsEvent(val roomPk: Long, val roomImageUrl: String?)
