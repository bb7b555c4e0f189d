/*
 * Marker with no fields; it does not name which list to refresh.
 */
package com.dorralia.raftr.events.interested

class RefreshListEvent
