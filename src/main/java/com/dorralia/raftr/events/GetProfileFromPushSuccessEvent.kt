package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Profile

/**
 * pushType is the push that asked for the profile ("notification_profile" or
 * "notification_message"); messagePk is the message to open in the chat.
 */
class GetProfileFromPushSuccessEvent(val profile: Profile, val pushType: String?, val messagePk: Int)
