/*
 * Holds no fields, so it does not carry the community it refers to.
 */
package com.dorralia.raftr.events.findschool

class CommunityReceivedEvent
