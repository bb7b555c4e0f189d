/*
 * An empty class: it holds no data, so only its type carries meaning.
 */
package com.dorralia.raftr.events.home

class DiscoverEventsClickedEvent
