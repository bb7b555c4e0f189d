/*
 * Carries the message pk as a non-null String.
 */
package com.dorralia.raftr.events.messages

class DeleteDMMessageEvent(val messagePk: String)
