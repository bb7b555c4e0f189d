/*
 * Holds one Int, totalMembersCount, that is read-only after construction.
 */
package com.dorralia.raftr.events.raftsettings

class MembersCountReceivedEvent(val totalMembersCount: Int)
