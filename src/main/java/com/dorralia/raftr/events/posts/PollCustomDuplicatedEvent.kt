/*
 * Holds no fields, so it does not name the duplicated option.
 */
package com.dorralia.raftr.events.posts

class PollCustomDuplicatedEvent
