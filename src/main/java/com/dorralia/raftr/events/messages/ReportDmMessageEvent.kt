/*
 * Carries the message pk as a non-null String, as DeleteDMMessageEvent does.
 */
package com.dorralia.raftr.events.messages

class ReportDmMessageEvent(val messagePk: String)
