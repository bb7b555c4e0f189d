/*
 * Holds no fields, unlike SignUpFailedEvent, which carries error lists.
 */
package com.dorralia.raftr.events.nameinput

class SignUpSuccessEvent
