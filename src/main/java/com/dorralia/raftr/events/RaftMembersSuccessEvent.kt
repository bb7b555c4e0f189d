/*
 * Each constructor keeps only members; the hasMoreMembers and count arguments are accepted and
 * then dropped.
 */
package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Profile

class RaftMembersSuccessEvent(val members: MutableList<Profile>) {

    constructor(members: MutableList<Profile>, hasMoreMembers: Boolean) : this(members)

    constructor(count: Int, members: MutableList<Profile>) : this(members)
}
