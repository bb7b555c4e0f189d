/*
 * Holds no fields, so it does not carry the location itself.
 */
package com.dorralia.raftr.events.listitem

class OpenLocationMapEvent
