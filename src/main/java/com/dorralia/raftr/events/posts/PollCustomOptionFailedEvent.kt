/*
 * Holds no fields, so it gives no failure reason.
 */
package com.dorralia.raftr.events.posts

class PollCustomOptionFailedEvent
