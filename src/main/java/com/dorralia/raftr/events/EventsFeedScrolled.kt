/*
 * A marker without fields, so any two instances carry the same information.
 */
package com.dorralia.raftr.events

class EventsFeedScrolled
