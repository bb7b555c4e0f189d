package com.dorralia.raftr.events

/**
 * Marker with no data; it does not name the permission.
 */
class PermissionDeniedEvent
