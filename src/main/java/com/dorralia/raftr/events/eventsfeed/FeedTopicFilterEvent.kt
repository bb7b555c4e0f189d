/*
 * Field-less marker, told apart from ClearFeedTopicFilterEvent only by its class.
 */
package com.dorralia.raftr.events.eventsfeed

class FeedTopicFilterEvent
