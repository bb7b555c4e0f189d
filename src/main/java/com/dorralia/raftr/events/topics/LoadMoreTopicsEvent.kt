/*
 * Has no payload and takes no constructor arguments.
 */
package com.dorralia.raftr.events.topics

class LoadMoreTopicsEvent
