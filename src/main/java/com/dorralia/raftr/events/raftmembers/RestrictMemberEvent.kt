/*
 * Holds an Int memberPk, a nullable analyticsId and an isRaft flag, all read-only.
 */
package com.dorralia.raftr.events.raftmembers

class RestrictMemberEvent(val memberPk: Int, val analyticsId: String?, val isRaft: Boolean)
