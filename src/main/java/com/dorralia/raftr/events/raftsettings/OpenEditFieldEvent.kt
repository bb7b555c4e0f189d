/*
 * Pairs a nullable Raft with a nullable EditField, both read-only.
 */
package com.dorralia.raftr.events.raftsettings

import com.dorralia.raftr.api.entities.EditField
import com.dorralia.raftr.api.entities.Raft

class OpenEditFieldEvent(val raft: Raft?, val editField: EditField?)
