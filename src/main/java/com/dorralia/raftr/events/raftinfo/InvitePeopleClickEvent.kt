/*
 * Has no state and takes no constructor arguments.
 */
package com.dorralia.raftr.events.raftinfo

class InvitePeopleClickEvent
