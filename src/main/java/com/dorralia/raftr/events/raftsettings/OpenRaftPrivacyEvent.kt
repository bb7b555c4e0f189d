/*
 * Holds one Raft that cannot be null.
 */
package com.dorralia.raftr.events.raftsettings

import com.dorralia.raftr.api.entities.Raft

class OpenRaftPrivacyEvent(val raft: Raft)
