/*
 * Has the same three fields as RestrictMemberEvent: memberPk, analyticsId and isRaft.
 */
package com.dorralia.raftr.events.raftmembers

class UnRestrictMemberEvent(val memberPk: Int, val analyticsId: String?, val isRaft: Boolean)
