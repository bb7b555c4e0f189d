package com.dorralia.raftr.events

/**
 * Marker with no data; it carries no page or query.
 */
class LoadMoreInviteUsers
