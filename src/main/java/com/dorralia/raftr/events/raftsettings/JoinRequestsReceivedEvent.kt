/*
 * Carries one Int count that is set when constructed.
 */
package com.dorralia.raftr.events.raftsettings

class JoinRequestsReceivedEvent(val count: Int)
