package com.dorralia.raftr.events

/**
 * Requires the user id; the analytics id may be null.
 */
class MemberFollow(val userId: String, val analyticsId: String?)
