package com.dorralia.raftr.events

/**
 * Holds only the user id, with no analytics id, unlike MemberFollow.
 */
class MemberUnfollow(val userId: String)
