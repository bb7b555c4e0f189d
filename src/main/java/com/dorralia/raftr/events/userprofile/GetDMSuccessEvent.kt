package com.dorralia.raftr.events.userprofile

import com.dorralia.raftr.api.entities.chat.ChatProfile

/**
 * profile is the conversation with the user, or null when there is none.
 */
class GetDMSuccessEvent(val profile: ChatProfile?)
