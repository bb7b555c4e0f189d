/*
 * Pairs a nullable roomPk with an Int mode whose allowed values are not set here.
 */
package com.dorralia.raftr.events.home

class StartChannelRequestsEvent(val roomPk: String?, val mode: Int)
