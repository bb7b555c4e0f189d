/*
 * Carries one Int count and has the same shape as JoinRequestsReceivedEvent.
 */
package com.dorralia.raftr.events.raftsettings

class PendingInvitationsReceivedEvent(val count: Int)
