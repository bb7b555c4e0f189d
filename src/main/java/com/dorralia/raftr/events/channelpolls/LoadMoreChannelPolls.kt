package com.dorralia.raftr.events.channelpolls

/**
 * Empty marker class; its type alone asks for more polls.
 */
class LoadMoreChannelPolls
