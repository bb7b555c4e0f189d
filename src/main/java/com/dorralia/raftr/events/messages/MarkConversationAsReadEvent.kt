/*
 * Carries a nullable pk and name, with an isRoom flag that tells which kind of conversation the pk
 * refers to.
 */
package com.dorralia.raftr.events.messages

class MarkConversationAsReadEvent(val pk: Int?, val name: String?, val isRoom: Boolean)
