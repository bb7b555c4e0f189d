/*
 * Has no fields at all; receivers can tell it apart only by its class.
 */
package com.dorralia.raftr.events

class CancelLeaveRaftEvent
