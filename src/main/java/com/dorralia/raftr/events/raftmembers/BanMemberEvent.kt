/*
 * Carries an Int memberPk and a nullable analyticsId string.
 */
package com.dorralia.raftr.events.raftmembers

class BanMemberEvent(val memberPk: Int, val analyticsId: String?)
