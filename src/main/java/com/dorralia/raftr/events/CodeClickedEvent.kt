/*
 * An empty marker class; it carries no values to the receiver.
 */
package com.dorralia.raftr.events

class CodeClickedEvent
