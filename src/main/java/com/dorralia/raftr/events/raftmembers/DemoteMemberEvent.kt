/*
 * Here memberPk is a String, unlike the Int in BanMemberEvent, and targetStatus is an Int.
 */
package com.dorralia.raftr.events.raftmembers

class DemoteMemberEvent(val memberPk: String, val targetStatus: Int)
