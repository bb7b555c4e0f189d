/*
 * Carries the non-null Profile whose conversation is meant.
 */
package com.dorralia.raftr.events.messages

import com.dorralia.raftr.api.entities.Profile

class MuteDMConversationEvent(val profile: Profile)
