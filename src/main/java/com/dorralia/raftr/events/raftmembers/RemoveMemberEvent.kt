/*
 * Carries one non-null String memberPk that is fixed at construction.
 */
package com.dorralia.raftr.events.raftmembers

class RemoveMemberEvent(val memberPk: String)
