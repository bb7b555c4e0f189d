/*
 * Has the same shape as DemoteMemberEvent: a String memberPk and an Int targetStatus.
 */
package com.dorralia.raftr.events.raftmembers

class PromoteMemberEvent(val memberPk: String, val targetStatus: Int)
