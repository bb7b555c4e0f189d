/*
 * Holds no fields, so receivers can act on its type alone.
 */
package com.dorralia.raftr.events.eventsfeed

class ClearFeedLocationFilterEvent
